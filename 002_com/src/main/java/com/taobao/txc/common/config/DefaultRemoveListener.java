/*
 * Pass-through ManagerListener wrapping a ConfigListener. DefaultConfigService builds one only
 * when removing a listener whose DefaultListener is no longer recorded.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.manager.ManagerListener;

import java.util.concurrent.Executor;

class DefaultRemoveListener implements ManagerListener {

    DefaultConfigService owner;

    DefaultRemoveListener(DefaultConfigService configService, ConfigListener listener) {
        this.owner = configService;
        this.listener = listener;
    }

    private final ConfigListener listener;

    public Executor getExecutor() {
        return listener.getExecutor();
    }

    public void receiveConfigInfo(String configInfo) {
        listener.receiveConfig(configInfo);
    }
}
