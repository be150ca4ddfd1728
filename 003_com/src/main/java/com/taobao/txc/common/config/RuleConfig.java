/*
 * Resolves and watches rule values kept as key=value lines in TXC_GROUP entries whose dataId is
 * prefix plus a group name. A lookup checks a system property of the same name first, then the
 * group's entry, then the global entry, and parsed entries are cached through RuleFetcher.
 * subscribe delivers a system property once; otherwise watchGroup reads the current value and
 * registers a RuleListener that sends later changes to per-dataId callbacks.
 */
package com.taobao.txc.common.config;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

public class RuleConfig {
    /**
     * Shared by all instances and keyed by the full dataId; it holds at most 1000 parsed entries,
     * drops each five minutes after loading, and its soft values may be reclaimed under memory
     * pressure.
     */
    private static final Cache<String, ConcurrentHashMap<String, String>> ruleCache = CacheBuilder.newBuilder().maximumSize(1000)
            .expireAfterWrite(5 * 60 * 1000, TimeUnit.MILLISECONDS).softValues().build();
    private String prefix;

    public RuleConfig(String prefix) {
        this.prefix = prefix;
    }

    //dataId优先：jvm配置->group配置->global配置
    protected String resolve(String group, String dataId) {
        // An empty value counts as missing at each level, so an empty group value falls through to
        // global; the result is null when global lacks the key.
        String rv = System.getProperty(dataId);
        if (StringUtils.isNotEmpty(rv)) {
            return rv;
        }
        if (StringUtils.isNotEmpty(group)) {
            rv = loadRules(group).get(dataId);
            if (StringUtils.isNotEmpty(rv)) {
                return rv;
            }
        }
        return loadRules("global").get(dataId);
    }

    public void subscribe(String dataId, String group, RuleConsumer callback) {
        String rv = System.getProperty(dataId);
        if (StringUtils.isNotEmpty(rv)) {
            callback.onRulesChanged(rv);
            return;
        }
        // Unlike resolve, this watches only one entry: the group's, or global when no group is
        // given.
        if (StringUtils.isNotEmpty(group)) {
            watchGroup(group, dataId, callback);
        } else {
            watchGroup("global", dataId, callback);
        }
    }

    /**
     * Package-visible because RuleListener reads it for every change it dispatches.
     */
    Map<String, RuleConsumer> listeners = new HashMap<>();

    /**
     * One child RuleConfig per full dataId; the child's listeners map is what that group's
     * RuleListener dispatches from.
     */
    private final Map<String, RuleConfig> groupConfigs = new HashMap<>();

    /**
     * An empty group gives an empty map. On a cache miss RuleFetcher loads the entry; an
     * IOException from it arrives as ExecutionException, leaves rv null and becomes a
     * NullRuleError.
     */
    private Map<String, String> loadRules(String group) {
        if (StringUtils.isEmpty(group)) {
            return new ConcurrentHashMap<>();
        }

        String dataId = prefix + group;
        Map<String, String> rv = null;
        try {
            rv = ruleCache.get(dataId, new RuleFetcher(this, dataId));
        } catch (ExecutionException e) {
        }
        if (rv == null) {
            throw new TxcException("unexpect", TxcErrCode.NullRuleError);
        }

        return rv;
    }

    /**
     * Only the first callback per dataId is kept; a second subscriber for the same dataId is
     * ignored but still triggers the initial read. Each group gets one RuleListener.
     */
    private void watchGroup(String group, String dataId, RuleConsumer callback) {
        if (StringUtils.isEmpty(group) || StringUtils.isEmpty(dataId))
            return;

        // For example, prefix "r." and group "g1" give "r.g1".
        String completeId = prefix + group;
        RuleConfig groupConfig;
        // The outer lock makes finding or creating the child atomic; the inner one guards the
        // child's map.
        synchronized (listeners) {
            if (!listeners.containsKey(dataId))
                listeners.put(dataId, callback);
            groupConfig = groupConfigs.get(completeId);
            if (groupConfig == null) {
                groupConfig = new RuleConfig(prefix);
                groupConfigs.put(completeId, groupConfig);
            }
            synchronized (groupConfig.listeners) {
                if (!groupConfig.listeners.containsKey(dataId))
                    groupConfig.listeners.put(dataId, callback);
            }
        }

        // getInstance may return null, which skips the initial read. The read blocks in getConfig
        // until it succeeds, and each line whose key equals dataId calls the callback. A line
        // whose '=' is missing or comes first aborts the scan, and that error, like any other, is
        // ignored, so matches already delivered stand.
        if (callback != null && AbstractDiamond.getInstance() != null) {
            try {
                String cfg = AbstractDiamond.getInstance().getConfig(completeId, "TXC_GROUP");
                if (cfg != null) {
                    StringTokenizer lines = new StringTokenizer(cfg, "\r\n");
                    while (lines.hasMoreElements()) {
                        String line = lines.nextToken();
                        int s = line.indexOf('=');
                        if (s <= 0)
                            throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);

                        String key = line.substring(0, s);
                        String value = line.substring(s + 1);
                        if (key.equals(dataId))
                            callback.onRulesChanged(value);
                    }
                }
            } catch (Exception e) {
                //ignore initial load failure
            }
        }

        // If no provider is available, subscribe returns without registering; a second watch of
        // the same full dataId is dropped through pendingKeys.
        AbstractDiamond.subscribe(completeId, "TXC_GROUP", new RuleListener(groupConfig));
    }
}
