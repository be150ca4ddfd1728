/*
 * Adapts a ConfigListener to the env's ManagerListener callbacks, and also to ITxcManagerListener,
 * by passing the executor and each received config straight to the wrapped listener.
 * AbstractDiamond keeps each instance so removeListener can hand back the same object.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.manager.ManagerListener;

import java.util.concurrent.Executor;

class AddListenerAdapter implements ManagerListener, ITxcManagerListener {
    final ConfigListener listener;
    final AbstractDiamond owner;

    AddListenerAdapter(AbstractDiamond owner, ConfigListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public Executor getExecutor() {
        return this.listener.getExecutor();
    }

    @Override
    public void receiveConfigInfo(String configInfo) {
        this.listener.receiveConfig(configInfo);
    }
}
