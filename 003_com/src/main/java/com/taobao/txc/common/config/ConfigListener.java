/*
 * Callback contract for config changes, with its own executor.
 */
package com.taobao.txc.common.config;

import java.util.concurrent.Executor;

public interface ConfigListener {
    Executor getExecutor();

    /**
     * 接收到配置
     */
    void receiveConfig(String config);
}
