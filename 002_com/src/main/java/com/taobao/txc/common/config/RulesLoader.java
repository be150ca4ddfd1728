/*
 * Loads one rule set for ConfigLookup's cache. It reads the text stored under the key in group
 * TXC_GROUP with a 6000 ms timeout and parses it into a name-to-value map.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.common.exception.TxcException;

import java.io.IOException;

import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

class RulesLoader implements Callable {
    private final String key;

    ConfigLookup owner;

    RulesLoader(ConfigLookup configLookup, String key) {
        this.owner = configLookup;
        this.key = key;
    }

    public ConcurrentHashMap<String, String> loadRules() throws IOException {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();

        String value = ConfigCache.service.getConfig(key, "TXC_GROUP", 6000);

        // Missing config yields an empty map, which the cache keeps like any other set.
        if (value == null) {
            return map;
        }

        // Each line separated by CR or LF splits at its first '=', so "a=b=c" gives key "a" and
        // value "b=c". A line with no '=', or one starting with '=', aborts the whole load with
        // TxcException.
        StringTokenizer tokens = new StringTokenizer(value, "\r\n");
        while (tokens.hasMoreElements()) {
            String token = tokens.nextToken();
            int index = token.indexOf('=');
            if (index <= 0) {
                throw new TxcException("invalid txc rules");
            }

            map.put(token.substring(0, index), token.substring(index + 1));
        }
        return map;

    }

    @Override
    public Object call() throws IOException {
        return loadRules();
    }
}
