package com.taobao.txc.common.config;

import com.taobao.txc.common.util.text.StringHelper;

import java.util.HashMap;
import java.util.Map;

public class ConfigCache {
    static Map<String, String> cache = new HashMap<String, String>();
    public static ConfigService service = ConfigService.defaultService;

    public static String getConfigCached(String dataId, String group) {
        // Hits read the HashMap without locking; only misses take the lock below.
        String key = StringHelper.formatPair(dataId, group);
        String value = cache.get(key);
        if (value != null) {
            return value;
        }
        // Lock only on a cache miss.

        synchronized (cache) {

            // Blocks until the service answers; a null value is not cached, so the next call asks
            // again.
            value = ConfigService.service.getConfigWithRetry(dataId, group);
            if (value != null) {
                cache.put(key, value);
                // One listener per successful miss; two threads missing together may each fetch
                // and each register one.
                ConfigService.service.addListener(dataId, group, new CacheUpdateListener(key, dataId, group));
            }
        }
        return value;
    }

}
