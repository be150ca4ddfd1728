/*
 * Client for a remote configuration console reached over HTTP, with values keyed by group and
 * dataId, cached in memory, persisted through ConfigSnapshot and pushed to registered listeners.
 * Construction checks that the Apache HttpClient class is present, allows one instance per JVM and
 * starts PollTask on a single-thread scheduler. Each poll posts the listened keys and feeds the
 * reply to handleConfigJson, while fetchConfig reads one value directly and falls back to the
 * snapshot when the request fails. Entries whose dataId holds the rules prefix in TXC_GROUP are
 * parsed as key=value lines into global and group rule maps. getRule, watchRule and loadRule read
 * those maps, and notifyRuleChanges diffs them to call RuleConsumer callbacks.
 */
package com.taobao.txc.common.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.console.ConfigSnapshot;
import com.taobao.txc.common.util.console.HttpUtil;
import com.taobao.txc.common.util.console.SecurityCredential;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class ConsoleConfig {
    static final LoggerWrap logger = LoggerInit.logger;
    /**
     * Single thread for PollTask, so polls never overlap; a slow poll or the error sleep inside
     * PollTask delays the next run.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Default base URL; init replaces it with the txc.configserver.url system property when that
     * is non-empty, even after the public constructor has set its own URL.
     */
    String consoleUrl = "https://cs2.gts.aliyuncs.com";
    private static ConsoleConfig instance;
    private static String urlPropertyKey = "txc.configserver.url";
    /**
     * Sent as the string value of the "timeout" field in every poll request.
     */
    static String timeoutMillis = "30000";
    /**
     * Poll interval in milliseconds, applied after a 5000 ms initial delay.
     */
    private static long pollPeriod = 10;
    /**
     * How long PollTask sleeps after a poll request throws IOException.
     */
    static long errorSleepMillis = 30000;
    private static String defaultValue = "";
    /**
     * Counts constructions across the JVM; init throws once the count exceeds 1.
     */
    private static int instanceCount = 0;
    private Random random = new Random();

    /**
     * Watched keys mapped to their ConfigListener sets. PollTask sends this key set, so a key with
     * an empty set is still polled, which addRuleListener relies on.
     */
    ConcurrentHashMap<KeyItem, Set<ConfigListener>> listeners = new ConcurrentHashMap<KeyItem, Set<ConfigListener>>();

    /**
     * Last trimmed content per key. fetchConfig returns it, and handleConfigJson compares against
     * it to detect changes.
     */
    ConcurrentHashMap<KeyItem, String> contentCache = new ConcurrentHashMap<KeyItem, String>();
    /**
     * Maps a key to the instance carrying the latest version the console reported;
     * handleConfigJson writes it and resolveKeys reads it.
     */
    private ConcurrentHashMap<KeyItem, KeyItem> keyVersions = new ConcurrentHashMap<KeyItem, KeyItem>();

    /**
     * Parsed rules from the non-global rules dataIds, one map shared by every group;
     * notifyRuleChanges replaces it wholesale.
     */
    private ConcurrentHashMap<String, String> groupRules = new ConcurrentHashMap<String, String>();
    /**
     * Parsed rules from com.taobao.txc.rules.global.
     */
    private ConcurrentHashMap<String, String> globalRules = new ConcurrentHashMap<String, String>();
    /**
     * Rule key mapped to the consumers that receive its new value.
     */
    private ConcurrentHashMap<String, Set<RuleConsumer>> ruleListeners = new ConcurrentHashMap<String, Set<RuleConsumer>>();

    /**
     * Builds the key set for a poll by swapping each listened key for the stored versioned key
     * when one matches, so the console sees the version last received. Keys never answered with a
     * version pass through unchanged.
     */
    public Set<KeyItem> resolveKeys(Set<KeyItem> listen) {
        Set<KeyItem> keys = new HashSet<KeyItem>();
        for (KeyItem ki : listen) {
            if (keyVersions.containsKey(ki)) {
                keys.add(keyVersions.get(ki));
            } else {
                keys.add(ki);
            }
        }
        return keys;
    }

    /**
     * Also sets the static instance, so getInstance returns this object afterwards. Because init
     * allows only one construction, calling this after getInstance, or twice, throws.
     */
    public ConsoleConfig(String url) {
        this.consoleUrl = url;
        init();
        instance = this;
    }

    private ConsoleConfig() {
        init();
    }

    /**
     * Lazily builds the default instance with double-checked locking on the class.
     */
    public static ConsoleConfig getInstance() {
        if (instance == null) {
            synchronized (ConsoleConfig.class) {
                if (instance == null) {
                    instance = new ConsoleConfig();
                }
            }
        }
        return instance;
    }

    public void logConsoleUrl() {
        logger.info(String.format("Use console config url:%s", consoleUrl));
    }

    private void schedulePolling() {
        // First poll runs after 5000 ms, then every pollPeriod ms at a fixed rate; a run that
        // overruns delays the next one rather than overlapping it.
        scheduler.scheduleAtFixedRate(new PollTask(this), 5000, pollPeriod, TimeUnit.MILLISECONDS);
    }

    private void init() {
        String props = System.getProperty(urlPropertyKey);

        if (!StringUtils.isEmpty(props)) {
            this.consoleUrl = props;
        }
        try {
            // Construction fails with a RuntimeException when the HttpClient class cannot be
            // loaded.
            Class.forName("org.apache.http.client.HttpClient");
        } catch (ClassNotFoundException e) {
            logger.info("console config init error, no httpclient jar!");
            throw new RuntimeException(e);
        }
        synchronized (ConsoleConfig.class) {
            instanceCount++;
        }
        // A second construction throws here, before polling starts; the counter stays incremented.
        if (instanceCount > 1) {
            throw new RuntimeException(String.format("should create console only once! %s", this.consoleUrl));
        }
        schedulePolling();
        logConsoleUrl();
    }

    /**
     * Splits rule text on CR or LF, skips blank lines and splits each line at its first '='.
     * Example: "a=1\nb=x=y" gives a->"1" and b->"x=y". A line with no '=' or starting with '='
     * throws TxcException, and pairs already put stay in the map.
     */
    private void parseRules(Map<String, String> map, String rules) {
        if (StringUtils.isEmpty(rules)) {
            return;
        }
        StringTokenizer token = new StringTokenizer(rules, "\r\n");

        while (token.hasMoreElements()) {
            String item = token.nextToken();
            if (item != null && item.trim().length() != 0) {
                int i = item.indexOf('=');
                if (i > 0) {
                    map.put(item.substring(0, i), item.substring(i + 1));
                } else {
                    throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);
                }
            }
        }
    }

    /**
     * Returns true, after parsing content into globalMap or groupMap, only for a TXC_GROUP entry
     * whose dataId contains com.taobao.txc.rules. Any such dataId other than exactly
     * com.taobao.txc.rules.global goes to groupMap. Callers use the result to keep rule entries
     * away from ConfigListeners.
     */
    final boolean applyRuleGroup(Map<String, String> globalMap, Map<String, String> groupMap, String group, String dataId, String content) {
        if (dataId.indexOf("com.taobao.txc.rules") != -1 && group.equals("TXC_GROUP")) {
            if (dataId.equals("com.taobao.txc.rules.global")) {
                parseRules(globalMap, content);
            } else {
                parseRules(groupMap, content);
            }
            return true;
        }
        return false;
    }

    /**
     * Applies one poll reply: a JSON array of objects with group, dataId, content and an optional
     * version. Unparseable or null input is logged or ignored, with no state changed.
     */
    public void handleConfigJson(String contents) {
        JSONArray jsonArray = null;
        try {
            jsonArray = JSON.parseArray(contents);
            if (jsonArray == null) return;
        } catch (Exception e) {
            logger.error("poll Json parse failed ", String.format("contents:%s", contents), e);
            return;
        }
        Map<String, String> globalMap = new HashMap<String, String>();
        Map<String, String> groupMap = new HashMap<String, String>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject oj = jsonArray.getJSONObject(i);
            if (oj != null) {
                String group = oj.getString("group");
                String dataId = oj.getString("dataId");
                String contentItem = oj.getString("content");
                // Entries with empty content are skipped entirely, so they never clear a cached
                // value or notify anyone.
                if (StringUtils.isEmpty(contentItem)) {
                    continue;
                }
                contentItem = StringUtils.trim(contentItem);
                KeyItem keyItem = new KeyItem(this, group, dataId);
                String version = oj.getString("version");
                // Remembered so the next poll sends this version back for the key.
                if (!StringUtils.isEmpty(version)) {
                    keyItem.version = version;
                    keyVersions.put(keyItem, keyItem);
                }
                // Rule text is parsed before the change check, so the maps passed to
                // notifyRuleChanges hold every rule entry in the reply, changed or not.
                // notifyRuleChanges does the real diff, and a parse error propagates out and ends
                // the whole reply.
                boolean isRule = applyRuleGroup(globalMap, groupMap, group, dataId, contentItem);
                // A key seen for the first time is cached and then treated as an update; a cached
                // key with identical content is skipped, so listeners fire only on change.
                if (!contentCache.containsKey(keyItem)) {
                    synchronized (contentCache) {
                        if (!contentCache.containsKey(keyItem)) {
                            contentCache.put(keyItem, contentItem);
                        }
                    }
                } else {
                    if (StringUtils.equals(contentCache.get(keyItem), contentItem)) {
                        continue;
                    }
                }
                // The cache is overwritten only when the snapshot save succeeds. If saving fails
                // the old content stays cached, so the same content counts as a change again in
                // the next reply.
                if (ConfigSnapshot.save(group, dataId, contentItem)) {
                    contentCache.put(keyItem, contentItem);
                }
                logger.info(String.format("received updated group:%s dataId:%s content:%s", group, dataId, contentItem));

                // Rule entries never reach ConfigListeners. Other entries go to every listener
                // under a key with the same group and dataId, found by scanning all keys. Listener
                // exceptions are swallowed so one failing listener does not stop the rest.
                if (!isRule && !listeners.isEmpty()) {
                    for (KeyItem keys : listeners.keySet()) {
                        if (keys != null) {
                            if (keys.dataId.equals(dataId) && keys.group.equals(group)) {
                                Set<ConfigListener> keyListeners = listeners.get(keys);
                                if (keyListeners != null) {
                                    for (ConfigListener listener : keyListeners) {
                                        try {
                                            listener.receiveConfig(contentItem);
                                        } catch (Exception ignored) {
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Rule maps are diffed only after the whole array has been read, so global and group rules
        // from one reply are compared together.
        if (!globalMap.isEmpty() || !groupMap.isEmpty()) {
            notifyRuleChanges(globalMap, groupMap);
        }
    }

    /**
     * Diffs freshly parsed rule maps against groupRules and globalRules and calls consumers for
     * keys whose effective value changed. It then replaces each stored map whose new map is
     * non-empty; an empty new map leaves its stored rules untouched. Empty values never trigger a
     * callback.
     */
    void notifyRuleChanges(Map<String, String> globalMap, Map<String, String> groupMap) {
        Set<String> overlapped = new HashSet<String>();
        Set<String> deleted = new HashSet<String>();
        if (!groupMap.isEmpty()) {
            for (String k : groupMap.keySet()) {
                String v = groupMap.get(k);
                if (StringUtils.isEmpty(v)) {
                    continue;
                }
                if (!groupRules.containsKey(k) || !groupRules.get(k).equals(v)) {
                    if (ruleListeners.containsKey(k)) {
                        for (RuleConsumer listener : ruleListeners.get(k)) {
                            try {
                                listener.onRulesChanged(v);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // A changed group value that also exists globally is recorded, so the global
                    // pass does not notify the same key again with the overridden value.
                    if (globalMap.containsKey(k)) {
                        overlapped.add(k);
                    }
                }
            }
            // Keys that were in the previous group rules but are absent now, computed before the
            // replace so the global pass can re-send their global value. Example: old group
            // {t=5,u=1}, new group {u=1}, global {t=3} unchanged gives deleted {t}, and t's
            // consumers get 3 even though the global value did not change.
            deleted.addAll(groupRules.keySet());
            deleted.removeAll(groupMap.keySet());
            groupRules.clear();
            groupRules.putAll(groupMap);
        }
        if (!globalMap.isEmpty()) {
            // group rules take precedence over global ones
            for (String k : globalMap.keySet()) {
                // groupRules already holds the new group map here, so any key with a non-empty
                // group value is skipped.
                if (overlapped.contains(k) || StringUtils.isNotEmpty(groupRules.get(k))) {
                    continue;
                }
                String v = globalMap.get(k);
                if (StringUtils.isEmpty(v)) {
                    continue;
                }
                if (!globalRules.containsKey(k) || (!globalRules.get(k).equals(v) || deleted.contains(k))) {
                    if (ruleListeners.containsKey(k)) {
                        for (RuleConsumer listener : ruleListeners.get(k)) {
                            try {
                                listener.onRulesChanged(v);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
            globalRules.clear();
            globalRules.putAll(globalMap);
        }
    }

    /**
     * Fetches one value by GET, taking dataId before group, the reverse of ConfigProvider's order.
     * Returns null for empty arguments or a 404, and the trimmed body when it is empty. Otherwise
     * it returns whatever contentCache holds for the key afterwards.
     */
    public String fetchConfig(String dataId, String group) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group)) {
            return null;
        }
        KeyItem key = new KeyItem(this, group, dataId);
        StringBuilder sbUrl = new StringBuilder();
        String contentResult = null;
        try {
            sbUrl.append(consoleUrl).append("/cs/api/config.co?");
            sbUrl.append("group=").append(URLEncoder.encode(group, "UTF-8"));
            sbUrl.append("&dataId=").append(URLEncoder.encode(dataId, "UTF-8"));
            sbUrl.append("&timeout=").append(0);

            // HTTP timeout is 30000 ms for a key never cached, and 5000 ms once a cached value
            // exists to fall back on.
            int to = 30000;
            if (contentCache.containsKey(key)) {
                to = 5000;
            }
            contentResult = StringUtils.trim(HttpUtil.get(sbUrl.toString(), to));
            if (StringUtils.isEmpty(contentResult)) {
                logger.info(String.format("dataid:%s,group:%s is empty", dataId, group));
                return contentResult;
            } else if (!contentCache.containsKey(key) || !StringUtils.equals(contentCache.get(key), contentResult)) {
                synchronized (contentCache) {
                    if (!contentCache.containsKey(key) || !StringUtils.equals(contentCache.get(key), contentResult)) {
                        if (ConfigSnapshot.save(group, dataId, contentResult)) {
                            contentCache.put(key, contentResult);
                        }
                    }
                }
            }

        } catch (TxcException te) {
            // A 404 returns null without touching the cache or loading the snapshot.
            if (te.getErrcode() == TxcErrCode.HttpDataNotExistError) {
                logger.warn(String.format("http get return 404 dataId:%s,group:%s", dataId, group));
                return null;
            } else {
                logger.error(te.getMessage(), String.format("GET dataId:%s group:%s", dataId, group), te);
                // On other TxcException codes the snapshot is loaded only when nothing is cached,
                // so a value cached by an earlier call is preferred over it.
                if (!contentCache.containsKey(key)) {
                    synchronized (contentCache) {
                        if (!contentCache.containsKey(key)) {
                            contentResult = StringUtils.trim(ConfigSnapshot.load(group, dataId));
                            logger.info(String.format("GET loadCache dataId:%s group:%s value:%s", dataId, group, contentResult));
                            if (!StringUtils.isEmpty(contentResult)) {
                                contentCache.put(key, contentResult);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception gets the same snapshot fallback as above.
            logger.error(TxcErrCode.HttpAccessError.errMessage, String.format("GET dataId:%s group:%s", dataId, group), e);
            if (!contentCache.containsKey(key)) {
                synchronized (contentCache) {
                    if (!contentCache.containsKey(key)) {
                        contentResult = StringUtils.trim(ConfigSnapshot.load(group, dataId));
                        logger.info(String.format("GET loadCache dataId:%s group:%s value:%s", dataId, group, contentResult));
                        if (!StringUtils.isEmpty(contentResult)) {
                            contentCache.put(key, contentResult);
                        }
                    }
                }
            }
        } finally {
            // short random pause after every request
            int r = random.nextInt(100);
            try {
                Thread.sleep(100 + r);
            } catch (InterruptedException ignored) {
            }
        }
        // The result comes from the cache, so a failed snapshot save returns the previous cached
        // value, and a failed request with neither cache nor snapshot returns null.
        contentResult = contentCache.get(key);
        logger.info(String.format("dataid:%s,group:%s,result:%s", dataId, group, contentResult));
        return contentResult;
    }


    /**
     * Registers only the first listener for a key. When the key already exists, including one
     * created by addRuleListener, the new listener is logged and dropped. Null or empty arguments
     * are ignored.
     */
    public void addListener(String dataId, String group, ConfigListener listener) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group) || listener == null) {
            return;
        }
        KeyItem keyItem = new KeyItem(this, group, dataId);
        if (!listeners.containsKey(keyItem)) {
            synchronized (listeners) {
                if (!listeners.containsKey(keyItem)) {
                    listeners.put(keyItem, new HashSet<ConfigListener>());
                }
            }
            listeners.get(keyItem).add(listener);
        } else {
            logger.info(String.format("ignore duplicated dataId:%s group:%s addListener", dataId, group));
        }
    }

    /**
     * Puts the rules dataId into listeners with an empty set so PollTask polls it, then adds the
     * consumer under the rule key. A null consumer still gets the dataId polled.
     */
    private void addRuleListener(String key, String dataId, String group, RuleConsumer listener) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group)) {
            return;
        }
        KeyItem keyItem = new KeyItem(this, group, dataId);
        if (!listeners.containsKey(keyItem)) {
            synchronized (listeners) {
                if (!listeners.containsKey(keyItem)) {
                    listeners.put(keyItem, new HashSet<ConfigListener>());
                }
            }
        }
        if (listener != null) {
            if (!ruleListeners.containsKey(key)) {
                synchronized (ruleListeners) {
                    if (!ruleListeners.containsKey(key)) {
                        ruleListeners.put(key, new HashSet<RuleConsumer>());
                    }
                }
            }
            ruleListeners.get(key).add(listener);
        }
    }

    /**
     * Posts one value as JSON to putSingle.json and returns true when the POST did not throw; the
     * response body is not inspected. A null credential is accepted only when dataId equals the
     * literal com.taobao.txc.alert.%s. Each non-null credential field becomes one CS-* header.
     */
    public boolean putConfig(String dataId, String group, String content, SecurityCredential credential) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group)
                || StringUtils.isEmpty(content)) {
            return false;
        }
        if (credential == null && !StringUtils.equals(dataId, "com.taobao.txc.alert.%s")) {
            logger.warn(String.format("putSingle without security dataId:%s group:%s content:%s", dataId, group, content));
            return false;
        }
        StringBuilder sbUrl = new StringBuilder();
        try {
            sbUrl.append(consoleUrl).append("/cs/api/putSingle.json");
            Map<String, String> param = new HashMap<String, String>();
            param.put("group", group);
            param.put("dataId", dataId);
            param.put("content", content);
            Map<String, String> headers = null;
            if (credential != null) {
                headers = new HashMap<String, String>();
                if (credential.getAccessKey() != null) {
                    headers.put("CS-AK", credential.getAccessKey());
                }
                if (credential.getAppName() != null) {
                    headers.put("CS-AppName", credential.getAppName());
                }
                if (credential.getVgroup() != null) {
                    headers.put("CS-Vgroup", credential.getVgroup());
                }
                if (credential.getDigest() != null) {
                    headers.put("CS-Digest", credential.getDigest());
                }
            }
            HttpUtil.post(sbUrl.toString(), headers, JSON.toJSONString(param));
            logger.info(String.format("POST update dataId%s group:%s", dataId, group));
            return true;
        } catch (Exception e) {
            logger.error(TxcErrCode.HttpAccessError.errMessage, String.format("POST update dataId:%s group:%s", dataId, group), e);
        }
        return false;
    }

    /**
     * Resolves a rule: a non-empty system property named key wins, then a non-empty group rule,
     * then the global rule. Group rules are loaded only when the key is not already in groupRules.
     * No consumer is registered, but each load puts the rules dataId under polling.
     */
    public String getRule(String group, String key) {
        String value = System.getProperty(key);
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }
        String globalValue = loadRule("global", key, null);
        // A group of "global" is treated as having no group.
        if (!StringUtils.isEmpty(group) && !group.equals("global") && !groupRules.keySet().contains(key)) {
            synchronized (groupRules) {
                if (!groupRules.keySet().contains(key)) {
                    loadRule(group, key, null);
                }
            }
        }
        if (groupRules.containsKey(key)) {
            String v = groupRules.get(key);
            if (!StringUtils.isEmpty(v))
                return v;
        }
        return globalValue;
    }

    /**
     * Registers consumer for key on both the global and the group rules dataIds. It then calls the
     * consumer once with the group value when that is non-empty, otherwise with the global value
     * when that is non-null. When a system property supplies the value, the consumer is called
     * once and never registered, so it gets no later updates.
     */
    public void watchRule(String key, String group, RuleConsumer consumer) {
        String value = System.getProperty(key);
        if (StringUtils.isNotEmpty(value)) {
            consumer.onRulesChanged(value);
            return;
        }

        String globalValue = loadRule("global", key, consumer);
        String groupValue = null;

        if (!StringUtils.isEmpty(group) && !group.equals("global")) {
            groupValue = (loadRule(group, key, consumer));
        }
        if (!StringUtils.isEmpty(groupValue)) {
            consumer.onRulesChanged(groupValue);
        } else if (globalValue != null) {
            consumer.onRulesChanged(globalValue);
        }
    }

    /**
     * Looks up key in globalRules for group "global", otherwise in groupRules. It fetches and
     * parses com.taobao.txc.rules.<group> from TXC_GROUP only when that map is empty. A key still
     * missing is stored with defaultValue, so later lookups hit the map instead of fetching. Every
     * exception is swallowed, returning whatever value was found so far, possibly null.
     */
    private String loadRule(String group, String key, RuleConsumer ruleConsumer) {
        if (StringUtils.isEmpty(group) || StringUtils.isEmpty(key)) {
            return null;
        }
        String dataId = String.format("com.taobao.txc.rules.%s", group);
        String value = null;
        try {
            String content = null;
            Map<String, String> map = null;
            ConcurrentHashMap<String, String> targetRules = null;
            if (group.equals("global")) {
                targetRules = globalRules;
            } else {
                targetRules = groupRules;
            }

            if (targetRules.containsKey(key)) {
                value = targetRules.get(key);
            } else {
                // groupRules serves every group, so once any group's rules are loaded, another
                // group's rules dataId is not fetched here.
                if (targetRules.isEmpty()) {
                    synchronized (targetRules) {
                        if (targetRules.isEmpty()) {
                            content = ConsoleConfig.this.fetchConfig(dataId, "TXC_GROUP");
                            map = new HashMap<String, String>();
                            ConsoleConfig.this.parseRules(map, content);
                            targetRules.putAll(map);
                        }
                    }
                }
                if (!targetRules.containsKey(key)) {
                    synchronized (targetRules) {
                        if (!targetRules.containsKey(key)) {
                            targetRules.put(key, defaultValue);
                        }
                    }
                }
            }
            if (value == null) {
                value = targetRules.get(key);
            }
            // Runs on both the hit and the miss path, so the rules dataId stays polled and a
            // non-null consumer is registered.
            ConsoleConfig.this.addRuleListener(key, dataId, "TXC_GROUP", ruleConsumer);
        } catch (Exception e) {
        }
        return value;
    }
}
