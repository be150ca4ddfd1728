/*
 * Declares the operations of a configuration client keyed by data id and group: reading items with
 * or without a timeout, adding and removing change listeners, publishing or deleting whole items,
 * publishing or deleting single datums of aggregated items, and reporting whether the client is
 * valid.
 */
package com.taobao.txc.common.config;

import java.io.IOException;

public interface ConfigUtil {

    /**
     * 获取配置项
     */
    String getConfig(String dataId, String group, long timeout) throws IOException;

    /**
     * 获取配置项
     */
    String getConfig(String dataId, String group);

    /**
     * 删除监听器
     */
    void removeListener(String dataId, String group, ITxcManagerListener listener);

    /**
     * 添加监听器
     */
    void addListener(String dataId, String group, ITxcManagerListener listener);

    /**
     * 发布配置项
     */
    boolean publishSingle(String dataId, String group, String  content);

    /**
     * 发布聚合配置项的一条数据
     */
    boolean publishAggr(String dataId, String group, String datumId, String content);

    /**
     * 删除配置项
     */
    boolean remove(String dataId, String group);

    /**
     * 删除聚合配置项的一条数据
     */
    boolean removeAggr(String dataId, String group, String datumId);

    boolean isValid();
}
