/*
 * Collects rule texts received between commits and then applies them, keeping global rules apart
 * from per-group rules. onReceive accepts only dataIds that start with the configured prefix under
 * TXC_GROUP, takes the suffix as the group name, and has the owning ConsoleConfig parse the text
 * into the pending maps. commit hands each non-empty pending group over and records it in
 * appliedGroups, promotes non-empty pending global rules, and clears the pending state so the next
 * onReceive starts a new batch.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.common.LoggerInit;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RuleUpdater {
    private ConcurrentHashMap<String, String> pendingGlobal;
    private Map<String, ConcurrentHashMap<String, String>> pendingGroups;
    private Map<String, ConcurrentHashMap<String, String>> appliedGroups;
    private ConcurrentHashMap<String, String> appliedGlobal;

    private String groupPrefix;
    /**
     * Number of onReceive calls since the last commit; zero marks the start of a new batch.
     */
    private int updateCount;
    final ConsoleConfig owner;

    public RuleUpdater(ConsoleConfig owner, String prefix) {
        this.owner = owner;
        appliedGroups = new Hashtable<String, ConcurrentHashMap<String, String>>();
        appliedGlobal = new ConcurrentHashMap<String, String>();
        updateCount = 0;
        groupPrefix = prefix;
    }

    public void commit() {
        updateCount = 0;
        if (pendingGroups != null && !pendingGroups.isEmpty()) {
            for (Map.Entry<String, ConcurrentHashMap<String, String>> entry : pendingGroups. entrySet()) {
                String group = entry.getKey();
                ConcurrentHashMap<String, String> rules = entry.getValue();
                // Empty groups are skipped and keep their previously applied rules.
                if (rules != null && !rules.isEmpty()) {
                    try {
                        notifyRules(group,
                                rules,
                                pendingGlobal);
                    } catch (Throwable t) {
                        // A failure for one group is logged, and the group is still recorded as
                        // applied.
                        LoggerInit.logger.error("", String.format("failed to notify rules of %s", group), t);
                    }
                    appliedGroups.put(group, rules);
                }
            }
        }
        pendingGroups = null;
        // An empty global batch keeps the previously applied global rules.
        if (pendingGlobal != null && !pendingGlobal.isEmpty()) {
            appliedGlobal = pendingGlobal;
        }
        pendingGlobal = null;
    }

    private void notifyRules(String group, Map<String, String> rules, Map<String, String> globalRules) {
    }

    public boolean onReceive(String key, String dataId, String rules) {
        // The first call of a batch replaces any leftovers with fresh maps.
        if (updateCount == 0) {
            pendingGroups = new HashMap<String, ConcurrentHashMap<String, String>>();
            pendingGlobal = new ConcurrentHashMap<String, String>();
        }
        ++updateCount;
        // The key parameter carries the group of the config item, as ConfigRefreshTask passes
        // key.group. E.g. with prefix "p.", the dataId "p.global" goes to pendingGlobal and
        // "p.app1" goes to the group app1.
        if (dataId.startsWith(groupPrefix) && key.equals("TXC_GROUP")) {
            String group = dataId.substring(groupPrefix. length());
            assert group.length() > 0;
            if (group.equals("global")) {
                if (pendingGlobal == null) {
                    pendingGlobal = new ConcurrentHashMap<String, String>();
                }
                owner.parseRules(pendingGlobal, rules);
                return true;
            } else {
                if (pendingGroups == null) {
                    pendingGroups = new HashMap<String, ConcurrentHashMap<String, String>>();
                }
                if (!pendingGroups.containsKey(group)) {
                    pendingGroups.put(group, new ConcurrentHashMap<String, String>());
                }
                owner.parseRules(pendingGroups.get(group), rules);
                return true;
            }
        }
        // false tells the caller the text was not taken as rules.
        return false;
    }
}
