/*
 * Takes a group list from configuration, one group per line, and looks up each group's VIP
 * address. Found addresses go to an AddressWatcher, followed by the whole list. When the owning
 * manager's vipCheck is on, a missing address is retried and at last raised as an alarm. Each
 * parse counts down the latch that VgroupMappingManager.updateGroupList waits on, and stop makes a
 * replaced watcher ignore later pushes.
 */
package com.taobao.txc.vgroup;

import com.taobao.txc.common.config.ConfigListener2;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.rpc.impl.RpcClient;
import com.taobao.txc.rpc.util.AddressWatcher;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

class GroupListWatcher implements ConfigListener2 {

    final VgroupMappingManager outer;

    /**
     * Read and written under this object's lock, so stop waits for any parse in progress.
     */
    private boolean stopped;
    private CountDownLatch latch;
    AddressWatcher listener;

    GroupListWatcher(VgroupMappingManager vgroupMappingManager, CountDownLatch latch, AddressWatcher listener) {
        this.outer = vgroupMappingManager;
        this.stopped = false;
        this.latch = latch;
        this.listener = listener;
    }

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfigInfo(String content) {
        parseGroupList(content);
    }

    final synchronized List<String> parseGroupList(String config) {
        // A stopped watcher returns null without touching the listener or the latch.
        if (stopped) {
            return null;
        }
        List<String> groupList = TxcString.readLineToList(config);
        if (null != groupList) {
            for (String groupName : groupList) {
                String vipDataId = TxcString.toServerAddressVipDataId(groupName);
                // -1 means no retry has started. With vipCheck on, the first miss sets 5 and
                // decrements it, so misses take retry to 4, 3, 2, 1 and 0: five lookups, each
                // followed by a 500 ms sleep. With vipCheck off, retry stays -1 and only one
                // lookup is made.
                int retry = -1;
                do {
                    try {
                        String vipAddress = ConfigManager.getInstance().getStringTimed(vipDataId, "TXC_GROUP", 5000L);
                        if (vipAddress != null) {
                            listener.onVipAddressBind(groupName, vipAddress);
                            // Leaving through break keeps retry above 0, so a late success, even
                            // on the fifth lookup, raises no alarm.
                            break;
                        }
                        else if (outer.vipCheck) {
                            retry = (-1 == retry) ? 5 : retry;
                            --retry;
                            VgroupMappingManager.logger.info(String.format("get vip retry:%s", groupName));
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }
                    } catch (IOException e) {
                        VgroupMappingManager.logger.error(TxcErrCode.DiamondGetConfig.errCode, String.format("get vip failed:%s", groupName));
                        if (outer.vipCheck) {
                            retry = (-1 == retry) ? 5 : retry;
                            --retry;
                            VgroupMappingManager.logger.info(String.format("get vip retry:%s", groupName));
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e1) {
                            }
                        }

                    }
                } while (retry > 0);
                // Reached with 0 only when every retried lookup for this group failed.
                if (0 == retry) {
                    ConfigManager.getInstance().recordAlarm(RpcClient.getVgroup(),
                            String.format("vip address not available [%s]", groupName),
                            10,
                            RpcClient.getHttpSecurity());
                    VgroupMappingManager.logger.error(TxcErrCode.VipConfigIncompleteFailed.errCode,
                            String.format("vip address not available, [%s]", groupName));
                }
            }
            // Called with the full list, even when some groups had no address.
            listener.onAddressListChanged(groupList);
        }
        // Releases the waiter in updateGroupList after the first parse; later parses find the
        // count already at zero.
        if (latch.getCount() > 0) {
            latch.countDown();
        }
        return groupList;
    }

    final synchronized void stop() {
        stopped = true;
    }
}
