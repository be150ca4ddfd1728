/*
 * Resolves TXC configuration values by key, checking a JVM system property first, then the rule
 * set of a vgroup, then the "global" rule set. Rule sets are text fetched through
 * DiamondUtil.current() under group TXC_GROUP, with data id ruleArea plus the group name, and
 * parsed into key=value maps. getValue reads through a static cache shared by all instances.
 * getValueDynamic instead pushes the current value and later changes to an IConfigCallback,
 * through a listener registered with DiamondUtil.
 */
package com.taobao.txc.common.config;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class DefaultTxcConfigUtil {
    /**
     * Parsed rule maps keyed by data id and shared across instances: at most 1000 entries, each
     * reloaded five minutes after it was written, with values held softly so memory pressure can
     * drop them early.
     */
    private static final Cache<String, ConcurrentHashMap<String, String>> configs = CacheBuilder.newBuilder()
            .maximumSize(1000).expireAfterWrite(300000, TimeUnit.MILLISECONDS).softValues().build();
    private String ruleArea;

    public DefaultTxcConfigUtil(String ruleArea) {
        this.ruleArea = ruleArea;
    }

    /**
     * A vgroup value wins only when non-empty, so an empty string there falls through to the
     * global lookup; a key absent everywhere returns null.
     */
    protected String getValue(String vgroup, String key) {
        String value = System.getProperty(key);
        if (StringUtils.isNotEmpty(value)) {
            return value;
        } else if(StringUtils.isNotEmpty(vgroup)) {
            value = gelRules(vgroup).get(key);
            if(StringUtils.isNotEmpty(value)){
                return value;
            }
        }
        return gelRules("global").get(key);
    }

    /**
     * Unlike getValue, this falls back to the global rules only when vgroup is empty, not when the
     * vgroup lacks the key; a system property is delivered once and no listener is registered.
     */
    public void getValueDynamic(String key, String vgroup, IConfigCallback userCallback) {
        String value = System.getProperty(key);
        if (StringUtils.isNotEmpty(value)) {
            userCallback.callback(value);
            return;
        } else if(StringUtils.isNotEmpty(vgroup)) {
            getRulesDynamic(vgroup, key, userCallback);
            return;
        }
        getRulesDynamic("global", key, userCallback);
    }

    private Map<String, String> gelRules(final String appname) {
        if (StringUtils.isEmpty(appname)) {
            return new ConcurrentHashMap<String, String>();
        }
        final String dataid = ruleArea + appname;
        Map<String, String> config = null;
        try {
            // The loader runs only on a cache miss, with a 6000 ms timeout, and null text caches
            // an empty map. Lines split on CR or LF, blank ones are skipped, and each is cut at
            // its first '=', so "a=b=c" gives key "a" and value "b=c"; a line with no '=' or
            // starting with '=' throws.
            config = configs.get(dataid, new Callable<ConcurrentHashMap<String, String>>() {
                @Override
                public ConcurrentHashMap<String, String> call() throws Exception {
                    String rules = DiamondUtil.current().getConfig(dataid, "TXC_GROUP", 6000L);
                    ConcurrentHashMap<String, String> maps = new ConcurrentHashMap<String, String>();
                    if (rules == null) return maps;
                    StringTokenizer token = new StringTokenizer(rules, "\r\n");
                    while (token.hasMoreElements()) {
                        String rule = (String)token.nextToken();
                        if (rule == null || rule.trim().length() == 0) continue;
                        int epos = rule.indexOf('=');
                        if (epos > 0) {
                            maps.put(rule.substring(0, epos), rule.substring(epos + 1));
                        } else {
                            throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);
                        }
                    }
                    return maps;
                }
            });
        } catch (ExecutionException e) {
            // A loader failure reported as ExecutionException ends as a NullRuleError instead of a
            // returned map.
            config = null;
        }
        if (config == null) {
            throw new TxcException("unexpect", TxcErrCode.NullRuleError);
        }

        return config;
    }

    /**
     * Per-key callbacks driven by the listener. Only the first callback for a key is stored, so
     * later ones for that key get the initial read but not changes.
     */
    Map<String, IConfigCallback> userCallbacks = new HashMap<String, IConfigCallback>();

    private void getRulesDynamic(String vgroup, final String key, IConfigCallback userCallback) {
        if (StringUtils.isEmpty(vgroup) || StringUtils.isEmpty(key)) {
            return ;
        }
        final String dataid = ruleArea + vgroup;

        synchronized (userCallbacks) {
            if (!userCallbacks.containsKey(key)) {
                userCallbacks.put(key, userCallback);
            }
        }
        // The initial read delivers only lines whose key matches. Any exception here, including
        // the one thrown for a line without '=', is swallowed, so lines after such a line are not
        // delivered.
        if (userCallback != null && DiamondUtil.current() != null) {
            try {
                String result = DiamondUtil.current().getConfig(dataid, "TXC_GROUP");
                if (result != null) {
                    StringTokenizer token = new StringTokenizer(result, "\r\n");
                    while (token.hasMoreElements()) {
                        String rule = token.nextToken();
                        int epos = rule.indexOf('=');
                        if (epos > 0) {
                            String parseKey = rule.substring(0, epos);
                            String parseValue = rule.substring(epos + 1);
                            if (parseKey.equals(key)) {
                                userCallback.callback(parseValue);
                            }
                        } else {
                            throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);
                        }
                    }
                }
            } catch (Exception e) {}
        }
        // Requested on every call, but registerDynamicConfigListener ignores a data id and group
        // already listened to. On change, each line whose key has a stored callback is forwarded,
        // and a null config sends null to every stored callback.
        DiamondUtil.registerDynamicConfigListener(dataid, "TXC_GROUP", new IConfigCallback() {
            @Override
            public void callback(String rules) {
                if (rules == null) {
                    for (String userKey : userCallbacks.keySet()) {
                        userCallbacks.get(userKey).callback(null);
                    }
                    return;
                }
                StringTokenizer token = new StringTokenizer(rules, "\r\n");
                while (token.hasMoreElements()) {
                    String rule = token.nextToken();
                    int epos = rule.indexOf('=');
                    if (epos > 0) {
                        String parseKey = rule.substring(0, epos);
                        String parseValue = rule.substring(epos + 1);
                        if (parseKey != null && userCallbacks.containsKey(parseKey)) {
                            userCallbacks.get(parseKey).callback(parseValue);
                        }
                    } else {
                        throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);
                    }
                }
            }
        });
    }
}
