package com.taobao.txc.common.config;

import com.taobao.txc.common.util.text.StringHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigCache {
    static Map<String, String> cache = new ConcurrentHashMap<String, String>();
    public static ConfigService service = ConfigService.defaultService;

    public static String getConfigCached(String dataId, String group) {
        // Hits read the concurrent map without locking; only misses take the lock below.
        String key = StringHelper.formatPair(dataId, group);
        String value = cache.get(key);
        if (value != null) {
            return value;
        }
        // Lock only on a cache miss.

        synchronized (cache) {
            value = cache.get(key);
            if (value != null) {
                return value;
            }

            // Blocks until the service answers; a null value is not cached, so the next call asks
            // again.
            value = service.getConfigWithRetry(dataId, group);
            if (value != null) {
                cache.put(key, value);
                // One listener per successful miss; the re-check above keeps it to one per key.
                service.addListener(dataId, group, new CacheUpdateListener(key, dataId, group));
            }
        }
        return value;
    }

}
