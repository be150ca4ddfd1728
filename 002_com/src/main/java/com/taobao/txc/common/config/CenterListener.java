/*
 * Adapter that lets a ConfigListener be registered with the Diamond client as a ManagerListener,
 * passing the executor request and each pushed config value straight through to the wrapped
 * listener.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.manager.ManagerListener;

import java.util.concurrent.Executor;

class CenterListener implements ManagerListener {

    CenterConfigService owner;

    CenterListener(CenterConfigService configService, ConfigListener listener) {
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
