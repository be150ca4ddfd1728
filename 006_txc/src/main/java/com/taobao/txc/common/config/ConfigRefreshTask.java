/*
 * Runs one poll of the console for every key that has listeners. It posts the keys as JSON
 * together with the timeout text and hands a non-empty reply to onConfigPoll. When the post throws
 * IOException, it loads locally stored config files for keys whose content is not cached yet,
 * feeds them to the rule updater and the listeners, commits the updater and then sleeps for
 * ConsoleConfig.timeoutMs. The listeners, contentCache, callback and helper methods it uses all
 * belong to the ConsoleConfig passed in.
 */
package com.taobao.txc.common.config;

import com.alibaba.fastjson.JSON;
import com.taobao.txc.common.config.ConsoleConfig.KeyItem;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.util.helper.LocalConfigFiles;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

class ConfigRefreshTask implements Runnable {

    final ConsoleConfig config;

    ConfigRefreshTask(ConsoleConfig config) {
        this.config = config;
    }

    @Override
    public void run() {
        try {
            // With no listeners nothing is posted and the task returns at once.
            if (config.listeners.size() > 0) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("timeout", ConsoleConfig.DEFAULT_TIMEOUT_TEXT);
                Set<KeyItem> listeners = config. listeners.keySet();
                List<String> keys = config.resolveKeys(listeners);
                map.put("keys", keys);
                String r = config.postWithRetry("/cs/api/config.json", null, JSON.toJSONString(map));
                if (!StringUtils.isEmpty(r)) {
                    config.onConfigPoll(StringUtils.trim(r));
                }
            }
        } catch (IOException e) {
            ConsoleConfig.log.error(TxcErrCode.HttpAccessError.errMessage, String.format("POST keys:%s", config. listeners.keySet()), e);
            RuleUpdater updater = config.callback;
            try {
                // console unreachable: fall back to the locally cached config files
                Map<String, ConcurrentHashMap<String, String>> findGroups = new HashMap< String, ConcurrentHashMap<String, String>>();
                Map<String, String> changedRules = new HashMap<String, String>();
                for (KeyItem key : config. listeners.keySet()) {
                    String value = null;
                    boolean received = false;
                    // Only keys with no cached content are loaded from disk; the recheck under the
                    // contentCache lock keeps two concurrent runs from loading and notifying the
                    // same key twice.
                    if (!config. contentCache.containsKey(key)) {
                        synchronized (config. contentCache) {
                            if (!config. contentCache.containsKey(key)) {
                                value = StringUtils.trim(LocalConfigFiles.readConfigFile(key.group, key.dataId));
                                ConsoleConfig.log.info(String.format("POST loadCache dataId:%s group:%s value:%s", key.dataId, key.group, value));
                                // Empty or missing file content is not cached, so the key is read
                                // from disk again on the next failure.
                                if (!StringUtils.isEmpty(value)) {
                                    config.contentCache.put(key, value);
                                    received = config. applyRuleEntry(findGroups, changedRules, key.group, key.dataId, value);
                                    if (updater != null) {
                                        updater.onReceive(key.group, key.dataId, value);
                                    }
                                }
                            }
                        }
                    } else if (StringUtils.isEmpty(value) || StringUtils.equals(config.contentCache.get(key), value)) {
                        continue;
                    }

                    // Listeners are called directly only when applyRuleEntry did not take the
                    // value. The value is non-null also when the file content trimmed to an empty
                    // string. An exception from one listener is swallowed so the others still run.
                    if (!received && value != null) {
                        Set<ConfigListener2> listens = config. listeners.get(key);
                        if (listens != null) {
                            synchronized (listens) {
                                for (ConfigListener2 l : listens) {
                                    try {
                                        l.onValue(value);
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                    }
                }
                if (!findGroups.isEmpty() || !changedRules.isEmpty()) {
                    config. notifyRuleChanges(findGroups, changedRules);
                }
            } catch (Exception ex) {
                ConsoleConfig.log.error(TxcErrCode.UnknownAppError, ex);
            }
            // The updater is committed even when loading failed partway, so whatever onReceive
            // collected in this run is applied.
            if (updater != null) {
                try {
                    updater.commit();
                } catch (Throwable t) {
                    ConsoleConfig.log.error(TxcErrCode.UnknownAppError, t);
                }
            }
            try {
                // The pause happens only on this failure path; a successful poll returns without
                // waiting.
                Thread.sleep(ConsoleConfig.timeoutMs);
            } catch (InterruptedException ex) {
            }
        } catch (Exception ex) {
            ConsoleConfig.log.error(TxcErrCode.UnknownAppError, ex);
        }
    }
}
