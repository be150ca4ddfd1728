/*
 * Resolves named settings through a fixed precedence: the app's own rules, then a JVM system
 * property, then the cluster's rules, then the global rules. Each rule set is a name-to-value map
 * loaded by RulesLoader under a key built from the set's name. Sets are held in a shared Guava
 * cache of at most 1000 entries that expire 300000 ms after loading and may be reclaimed under
 * memory pressure.
 */
package com.taobao.txc.common.config;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.taobao.txc.common.exception.TxcException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

class ConfigLookup {
    private static final Cache<String, ConcurrentHashMap<String, String>> rulesCache = CacheBuilder
        .newBuilder().maximumSize(1000).expireAfterWrite(300000, TimeUnit.MILLISECONDS).softValues()
        .build();

    /**
     * An empty app name skips the app rules, and an empty value falls through to getValue, so a
     * rule set to an empty string counts as unset.
     */
    protected String getRuleValue(String appName, String propertName) {

        if (StringUtils.isNotEmpty(appName)) {
            String value = getAppRules(appName).get(propertName);
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        return getValue(propertName);
    }

    protected String getValue(String propertName) {
        //system property first
        String value = System.getProperty(propertName);
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }

        value = getClusterRules().get(propertName);
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }

        value = getGlobalRules().get(propertName);
        return value;

    }

    /**
     * instanceId wins over cluster; with neither set the result is null and getClusterRules
     * returns an empty map.
     */
    public static String getClusterName() {
        String cluster = System.getProperty("instanceId");

        if (StringUtils.isEmpty(cluster)) {
            cluster = System.getProperty("cluster");
        }
        return cluster;
    }

    private Map<String, String> getGlobalRules() {
        return this.getAppRules("global");
    }

    private Map<String, String> getClusterRules() {
        String cluster = getClusterName();
        if (StringUtils.isEmpty(cluster)) {
            return new ConcurrentHashMap<String, String>();
        }
        return this.getAppRules(cluster);
    }

    private Map<String, String> getAppRules(String appName) {
        if (StringUtils.isEmpty(appName)) {
            return new ConcurrentHashMap<String, String>();
        }

        // For appName "order" the key becomes com.taobao.txc.rules.order.
        String key = "com.taobao.txc.rules.appname".replaceAll("appname", appName);

        ConcurrentHashMap<String, String> rules = null;

        try {
            rules = rulesCache.get(key, new RulesLoader(this, key));

        } catch (ExecutionException e) {

        }

        // A loader failure is swallowed above, leaves rules null and surfaces here as
        // TxcException.
        if (rules == null) {
            throw new TxcException("unexpect");
        }
        return rules;

    }

}
