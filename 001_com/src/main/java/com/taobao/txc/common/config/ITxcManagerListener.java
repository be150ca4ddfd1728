package com.taobao.txc.common.config;

import java.util.concurrent.Executor;

/**
 * Listener on one dataId/group of the config store, told the whole new content on each change.
 */
public interface ITxcManagerListener {

    /**
     * Executor that runs receiveConfigInfo; null lets the notifying thread run it.
     */
    Executor getExecutor();

    /**
     * 接收到配置; null when the config was removed.
     */
    void receiveConfigInfo(String configInfo);
}
