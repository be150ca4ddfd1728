/*
 * Resolves a virtual group to its real groups through configuration and keeps RpcClient's shared
 * group list in step. The mapping value is a newline list whose first entry is the primary group.
 * subscribe loads it once and registers a MappingListener for later changes. Each load goes
 * through updateGroupList, which swaps in a fresh GroupListWatcher for the primary group's list
 * and waits for its first parse. publishGroupList writes the reversed order back, which switches
 * the primary.
 */
package com.taobao.txc.vgroup;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.http.HttpSecurity;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.rpc.impl.RpcClient;
import com.taobao.txc.rpc.util.AddressWatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;

public class VgroupMappingManager {
    static final LoggerWrap logger = LoggerInit.logger;

    private final String vgroupPrefix = "vgroup_mapping_";
    private final String groupListPrefix = "com.taobao.txc.grouplist.";
    /**
     * Set once in the constructor; GroupListWatcher reads it to decide whether missing addresses
     * are retried.
     */
    boolean vipCheck = false;
    private ConcurrentHashMap<String, String> vgroupCache = new ConcurrentHashMap<String, String>();

    private volatile List<String> groupList = new ArrayList<String>();

    private GroupListWatcher watcher;

    public VgroupMappingManager() {
        // Read only when resolveVipSkip(false) returns false. "1" or "true" in any case turns it
        // on; anything else leaves it off.
        if (!ConfigManager.resolveVipSkip(false)) {
            String vipCheckStr = ConfigManager.getInstance().getString("com.taobao.txc.global.vipcheck", "TXC_GROUP");
            if (!StringUtils.isEmpty(vipCheckStr)) {
                try {
                    if (vipCheckStr.equals("1") || Boolean.parseBoolean(vipCheckStr)) {
                        vipCheck = true;
                    }
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
    }

    public void subscribe(String vgroup, AddressWatcher listener) {
        synchronized (this) {
            try {
                // Waits up to 60 seconds for the mapping. Any failure, including an empty value,
                // is rethrown wrapped.
                String groupName = fetchGroupName(vgroup);
                if (groupName == null || groupName.length() == 0) {
                    throw new TxcException("can't fetch real group name from diamond!vgroup_mapping_" + vgroup);
                }
                updateGroupList(groupName, listener);
            } catch (Exception e) {
                throw TxcException.nestedException(e);
            }
        }
        // Registered after the lock is released, so later mapping pushes arrive through
        // MappingListener.
        ConfigManager.getInstance().addListener(
                vgroupPrefix + vgroup,
                "TXC_GROUP",
                new MappingListener(this));
    }

    public List<String> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<String> groupList) {
        this.groupList = groupList;
    }

    public String fetchGroupName(String vgroup) throws IOException {
        return ConfigManager.getInstance().getStringTimed(vgroupPrefix + vgroup, "TXC_GROUP", 60000L);
    }

    // returns true if publish success, false if publish fail
    public boolean publishGroupList(String vgroup, String oldGroupName, HttpSecurity accessCredential) {
        synchronized (RpcClient.getInstance().rGroupList) {
            // With fewer than two groups there is nothing to swap. A non-null oldGroupName must
            // still be the current primary, so a caller working from a stale view changes nothing.
            if (RpcClient.getInstance().rGroupList.size() < 2) {
                return false;
            }
            if (null != oldGroupName && !oldGroupName.equals(RpcClient.getInstance().rGroupList.get(0))) {
                return false;
            }

            // Reverses the list in place before publishing. For example, [g1, g2] with
            // oldGroupName g1 becomes [g2, g1], and "g2\ng1" is written, making g2 primary.
            Collections.reverse(RpcClient.getInstance().rGroupList);
            boolean isFirstGroup = true; // flag for add '\n' or not
            StringBuilder sb = new StringBuilder();
            for (String group : RpcClient.getInstance().rGroupList) {
                if (!isFirstGroup) {
                    sb.append('\n');
                } else {
                    isFirstGroup = false;
                }
                sb.append(group);
            }
            try {
                ConfigManager.getInstance().matchesWithSink(vgroupPrefix + vgroup, "TXC_GROUP", sb.toString(),
                        accessCredential);
            } catch (Exception e) {
                logger.warn("publish vgroup_mapping_" + vgroup + " to " + sb + " fail.");
                // Restores the earlier order so the in-memory list matches the unchanged
                // configuration.
                Collections.reverse(RpcClient.getInstance().rGroupList);
                return false;
            }
            logger.alarm("vgroup_mapping_" + vgroup + " changed to " + sb);
            return true;
        }
    }

    public synchronized void updateGroupList(String content, AddressWatcher listener) throws InterruptedException {
        if (StringUtils.isEmpty(content)) {
            return;
        }

        List<String> groupNameList = TxcString.readLineToList(content);
        if (groupNameList == null || groupNameList.size() == 0) {
            return;
        }

        // Replaced under the list's own lock, the same lock publishGroupList takes.
        synchronized (RpcClient.getInstance().rGroupList) {
            RpcClient.getInstance().rGroupList.clear();
            for (int i = 0; i < groupNameList.size(); ++i) {
                RpcClient.getInstance().rGroupList.add(groupNameList.get(i));
            }
        }

        String listenerDataId = groupListPrefix + groupNameList.get(0);

        CountDownLatch latch = new CountDownLatch(1);
        // The previous watcher's AddressWatcher replaces any one passed in, which is why
        // MappingListener can pass null. The old watcher is stopped so that late pushes to it are
        // ignored.
        if (watcher != null) {
            listener = watcher.listener;
            watcher.stop();
            ConfigManager.getInstance().removeListener(listenerDataId, "TXC_GROUP", watcher);
        }
        if (null == listener) {
            throw new RuntimeException("watcher is null");
        }

        watcher = new GroupListWatcher(this, latch, listener);

        ConfigManager.getInstance().addListener(
                listenerDataId,
                "TXC_GROUP",
                watcher);
        try {
            // Fetched directly as well, so the first parse does not wait for a push. Each entry of
            // the parsed list is then mapped to the primary group.
            String config = ConfigManager.getInstance().getStringTimed(listenerDataId, "TXC_GROUP", 60000L);
            if (config == null) {
                throw new TxcException("grouplist is null, dataId:" + listenerDataId);
            }
            List<String> groupList = watcher.parseGroupList(config);
            if (groupList != null) {
                for (String group : groupList) {
                    RpcClient.getInstance().serverAddressToRGroupMap.put(group, groupNameList.get(0));
                }
            }
        } catch (IOException e) {
            logger.error(TxcErrCode.DiamondGetConfig, e);
        }
        // Normally returns at once, because parseGroupList above already counted down. If that
        // fetch failed with IOException, it blocks until the watcher receives a pushed list.
        latch.await();
    }

}
