/*
 * Same pass-through adapter as CenterListener: a ManagerListener that hands executor lookups and
 * config pushes to a wrapped ConfigListener; CenterConfigService builds one on each removeListener
 * call.
 */
package com.taobao.txc.common.config;

import com.taobao.diamond.manager.ManagerListener;

import java.util.concurrent.Executor;

class CenterRemoveListener implements ManagerListener {

    CenterConfigService owner;

    CenterRemoveListener(CenterConfigService configService, ConfigListener listener) {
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
