/*
 * ManagerListener that removeListener builds when no adapter was recorded for a listener; it
 * passes getExecutor and receiveConfigInfo to the wrapped ConfigListener, and unlike
 * AddListenerAdapter it is not an ITxcManagerListener.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.manager.ManagerListener;

import java.util.concurrent.Executor;

class RemoveListenerAdapter implements ManagerListener {
    final ConfigListener listener;
    final AbstractDiamond owner;

    RemoveListenerAdapter(AbstractDiamond owner, ConfigListener listener) {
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
