/*
 * Runnable that the single-thread scheduler in ConsoleConfig runs repeatedly. It posts the
 * listened keys, carrying versions from resolveKeys, to the console and hands the reply to owner's
 * handleConfigJson, doing nothing while no key is listened. It reads owner's package-private maps
 * directly. When the request throws IOException it falls back to ConfigSnapshot for keys not yet
 * cached and routes rule entries to notifyRuleChanges and the rest to listeners. It then sleeps
 * errorSleepMillis, which holds the scheduler thread and so delays later polls.
 */
package com.taobao.txc.common.config;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import com.taobao.txc.common.config.ConsoleConfig.KeyItem;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.util.console.ConfigSnapshot;
import com.taobao.txc.common.util.console.HttpUtil;

/**
 * 长轮询逻辑
 */
class PollTask implements Runnable {
    final ConsoleConfig owner;

    PollTask(ConsoleConfig owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        StringBuilder sbUrl = new StringBuilder();
        try {
            if (owner.listeners.size() <= 0) {
                return;
            }

            sbUrl.append(owner.consoleUrl).append("/cs/api/config.json");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("timeout", ConsoleConfig.timeoutMillis);
            params.put("keys", owner.resolveKeys(owner.listeners.keySet()));

            String response = HttpUtil.post(sbUrl.toString(), null, JSON.toJSONString(params));
            // An empty reply carries nothing to apply.
            if (StringUtils.isEmpty(response)) return;
            owner.handleConfigJson(StringUtils.trim(response));

        } catch (IOException e) {
            ConsoleConfig.logger.error(TxcErrCode.HttpAccessError.errMessage, String.format("POST keys:%s", owner.listeners.keySet()), e);
            try {
                Map<String, String> globalMap = new HashMap<String, String>();
                Map<String, String> groupMap = new HashMap<String, String>();
                // Keys already cached are skipped in this fallback because value is still null
                // there. Only uncached keys load the snapshot, so their listeners hear about it
                // once.
                for (KeyItem itemKey : owner.listeners.keySet()) {
                    String value = null;
                    boolean isRule = false;
                    if (!owner.contentCache.containsKey(itemKey)) {
                        synchronized (owner.contentCache) {
                            if (!owner.contentCache.containsKey(itemKey)) {
                                value = StringUtils.trim(ConfigSnapshot.load(itemKey.group, itemKey.dataId));
                                ConsoleConfig.logger.info(String.format("POST loadCache dataId:%s group:%s value:%s", itemKey.dataId, itemKey.group, value));
                                if (!StringUtils.isEmpty(value)) {
                                    owner.contentCache.put(itemKey, value);
                                    // Rule snapshots are collected for notifyRuleChanges instead
                                    // of going to ConfigListeners.
                                    isRule = owner.applyRuleGroup(globalMap, groupMap, itemKey.group, itemKey.dataId, value);
                                }
                            }
                        }
                    } else {
                        if (StringUtils.isEmpty(value) || StringUtils.equals(owner.contentCache.get(itemKey), value)) {
                            continue;
                        }
                    }
                    if (!isRule && value != null) {
                        Set<ConfigListener> keyListeners = owner.listeners.get(itemKey);
                        if (keyListeners != null) {
                            for (ConfigListener listener : keyListeners) {
                                try {
                                    listener.receiveConfig(value);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
                if (!globalMap.isEmpty() || !groupMap.isEmpty()) {
                    owner.notifyRuleChanges(globalMap, groupMap);
                }
            } catch (Exception e1) {
                ConsoleConfig.logger.error(TxcErrCode.UnknownAppError, e1);
            }
            // The sleep blocks the only scheduler thread, so the next run starts no sooner than
            // errorSleepMillis (30000 ms) later; interruption is ignored.
            try {
                // 暂停一会
                Thread.sleep(ConsoleConfig.errorSleepMillis);
            } catch (InterruptedException e2) {
            }
        } catch (Exception e3) {
            // Any other exception, including a TxcException from invalid rule text in
            // handleConfigJson, is only logged, and the next scheduled run tries again.
            ConsoleConfig.logger.error(TxcErrCode.UnknownAppError, e3);
        }
    }
}
