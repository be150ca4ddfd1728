/*
 * Contract for a config store addressed by group and dataId: reads (one with a timeout that may
 * throw IOException), writes that report success, per-key listeners, and an availability check.
 */
package com.taobao.txc.common.config;

public interface ConfigProvider {
    String getConfigTimeout(String group, String dataId, long timeout) throws java.io.IOException;

    String getConfig(String group, String dataId);

    void addListener(String group, String dataId, ConfigListener listener);

    void removeListener(String group, String dataId, ConfigListener listener);

    boolean putConfig(String group, String dataId, String content);

    boolean isAvailable();
}
