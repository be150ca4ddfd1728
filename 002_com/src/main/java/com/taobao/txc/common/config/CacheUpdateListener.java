/*
 * Keeps one entry of ConfigCache's shared map in step with pushed config values. A new value
 * overwrites the entry under cacheKey. A null value drops the entry and unregisters this listener
 * through ConfigCache.service.
 */
package com.taobao.txc.common.config;

import java.util.concurrent.Executor;

class CacheUpdateListener implements ConfigListener {
    private final String cacheKey;
    private final String dataId;
    private final String group;

    CacheUpdateListener(String cacheKey, String dataId, String group) {
        this.cacheKey = cacheKey;
        this.dataId = dataId;
        this.group = group;
    }

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfig(String configInfo) {

        if (configInfo == null) {
            ConfigCache.cache.remove(cacheKey);
            ConfigCache.service.removeListener(dataId, group, this);
        } else {
            ConfigCache.cache.put(cacheKey, configInfo);
        }
    }
}
