/*
 * Callback for pushed config values, plus the executor to deliver them on.
 */
package com.taobao.txc.common.config;

import java.util.concurrent.Executor;

public interface ConfigListener {
    Executor getExecutor();

    void receiveConfigInfo(String configInfo);

}
