/*
 * Looks up and watches named rules. Each rule is a name=value line inside the config text of a
 * group dataId, built as prefix plus application name, with global as the shared fallback. Lookups
 * go through a static cache filled by RuleFetcher. Watches deliver the current value once and then
 * register a RuleChangeListener for later changes. A non-empty JVM system property with the rule's
 * name overrides both paths.
 */
package com.taobao.txc.common.config;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class RuleRepository {
    /**
     * Shared by all instances and keyed by the full dataId. It holds at most 1000 entries, each
     * dropped 300000 ms (five minutes) after loading, and its values are soft, so the garbage
     * collector may drop them earlier.
     */
    private static final Cache<String, ConcurrentHashMap<String, String>> ruleCache = CacheBuilder.newBuilder().maximumSize(1000)
        .expireAfterWrite(300000L, TimeUnit.MILLISECONDS).softValues().build();
    private String prefix;
    /**
     * Keyed by rule name only, across all groups; RuleChangeListener uses it to route every line
     * it receives.
     */
    Map<String, ConfigListener> listeners = new HashMap<>();

    public RuleRepository(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Looks in the system property first, then the app's own rules, then global. E.g.
     * getRule("app1", "x") with no property reads prefix+"app1". If x is missing or empty there,
     * it reads prefix+"global", and that last result may be null.
     */
    public String getRule(String appName, String ruleName) {
        String value = System.getProperty(ruleName);
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }
        if (StringUtils.isNotEmpty(appName)) {
            Map<String, String> rules = loadRules(appName);
            value = rules.get(ruleName);
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        Map<String, String> rules = loadRules("global");
        return rules.get(ruleName);
    }

    /**
     * A system property value is delivered once and nothing is subscribed, so later config changes
     * are not seen for that rule.
     */
    public void watch(String ruleName, String appName, ConfigListener listener) {
        String value = System.getProperty(ruleName);
        if (StringUtils.isNotEmpty(value)) {
            listener.onRuleValue(value);
            return;
        }
        if (StringUtils.isNotEmpty(appName)) {
            subscribe(appName, ruleName, listener);
        } else {
            subscribe("global", ruleName, listener);
        }
    }

    private Map<String, String> loadRules(String appName) {
        if (StringUtils.isEmpty(appName)) {
            return new ConcurrentHashMap<>();
        }
        Map<String, String> result = null;
        String key = prefix + appName;
        try {
            // Only a checked failure of the loader, such as the IOException from fetchRules,
            // arrives as ExecutionException; it leaves result null, which becomes NullRuleError
            // below.
            result = ruleCache.get(key, new RuleFetcher(this, key));
        } catch (ExecutionException ex) {
        }
        if (result == null) {
            throw new TxcException("unexpect", TxcErrCode.NullRuleError);
        }
        return result;
    }

    private void subscribe(String group, String key, ConfigListener l) {
        if (StringUtils.isEmpty(group) || StringUtils.isEmpty(key)) {
            return;
        }

        group = prefix + group;

        synchronized (listeners) {
            // The first listener for a name is kept. A later one for the same name is not stored,
            // but it still receives the initial value below.
            if (!listeners.containsKey(key)) {
                listeners.put(key, l);
            }
        }
        // make initialze
        if (l != null && BaseConfigService.getInstance()!= null) {
            try {
                // getConfig retries until a read succeeds, so this blocks while the server is
                // unreachable. A malformed line throws and is swallowed, which ends the initial
                // delivery.
                String rules = BaseConfigService.getInstance().getConfig(group, "TXC_GROUP");
                if (rules != null) {
                    StringTokenizer st = new StringTokenizer(rules, "\r\n");
                    while (st.hasMoreElements()) {
                        String line = st.nextToken();
                        int pos = line.indexOf('=');
                        if (pos <= 0) {
                            throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);
                        }
                        String name = line.substring(0, pos);
                        String value = line.substring(pos + 1);

                        if (name.equals(key)) {
                            l.onRuleValue(value);
                        }
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        }
        // BaseConfigService.subscribe registers each group only once, so watching several rules of
        // the same group adds a single change listener.
        BaseConfigService.subscribe(group, "TXC_GROUP", new RuleChangeListener(this));
    }
}
