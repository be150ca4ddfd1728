/*
 * ManagerListener registered with the Diamond client by DefaultConfigService, which keeps it keyed
 * by the wrapped ConfigListener; executor lookups and pushed values go straight to that listener.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.manager.ManagerListener;

import java.util.concurrent.Executor;

class DefaultListener implements ManagerListener {

    DefaultConfigService owner;

    DefaultListener(DefaultConfigService configService, ConfigListener listener) {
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
