/*
 * Resolves a business group to server addresses through config entries. The vgroup_mapping_ entry
 * names one or more real groups, one per line, and the grouplist entry of the first group lists
 * the server addresses. getAddressList() does this once, then listens on the mapping, so a changed
 * mapping re-runs getAddressListFromStorage. That method rebuilds RpcClient's rGroupList, moves
 * the grouplist listener and blocks until the observer has handled the first address list. The
 * observer looks up each server's VIP, retrying when the vipcheck setting forces it, and passes
 * the bindings and the list to the AddressWatcher. fetchAndReverseRGroupByVGroup swaps the real
 * groups' order and publishes it back to the mapping.
 */
package com.taobao.txc.rpc.util;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.DiamondUtil;
import com.taobao.txc.common.config.ITxcManagerListener;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.http.HttpSecurity;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.rpc.impl.RpcClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.apache.commons.lang.StringUtils;

public class AddressManagerDiamondImpl {
    private static final LoggerWrap logger = LoggerInit.logger;
    private final String VGROUP_MAPPING_DATAID = "vgroup_mapping_";
    private final String GROUPLIST_DATAID = "com.taobao.txc.grouplist.";


    /**
     * True when skipVip is off and the TXC_GROUP setting com.taobao.txc.global.vipcheck is "1" or
     * parses as true; a missing VIP is then retried and alerted on instead of skipped.
     */
    private boolean globalForceVipCheck = false;

    private ConcurrentHashMap<String, String> groupList = new ConcurrentHashMap<String, String>();

    private volatile List<String> serverAddressList = new ArrayList<String>();

    /**
     * Listener on the grouplist of the current first real group; each mapping reload replaces it
     * and carries its watcher over to the new one.
     */
    private MyConfigServerObserver curObserver;

    public AddressManagerDiamondImpl() {
        boolean skipVip = TxcConfigHolder.getSkipVip(false);
        if (!skipVip) {
            String str = TxcConfigHolder.getInstance()
                    .getConfig("com.taobao.txc.global.vipcheck", "TXC_GROUP");
            if (!StringUtils.isEmpty(str)) {
                try {
                    // Boolean.parseBoolean never throws, so "TRUE" sets the flag while "yes" or
                    // "2" leaves it false.
                    if ("1".equals(str) || Boolean.parseBoolean(str)) {
                        this.globalForceVipCheck = true;
                    }
                } catch (Exception e) {
                    // parse not success
                }
            }
        }
    }

    /**
     * 通过diamond获取业务组对应的rgroup信息和rgroup对应的tm地址。
     *
     * @param vgroup
     * @param watcher
     * @throws InterruptedException
     */
    public void getAddressList(final String vgroup, AddressWatcher watcher) throws InterruptedException {

        // Lookup and first load hold this object's lock, the same lock the mapping listener and
        // getAddressListFromStorage take, so a mapping change cannot run during them.
        synchronized (this) {
            try {
                String rGroup = getRGroupByVGroup(vgroup);
                // An empty mapping fails here, whereas getAddressListFromStorage would just return
                // on empty input.
                if (rGroup == null || rGroup.length() == 0) {
                    throw new TxcException("can't fetch real group name from diamond!" + VGROUP_MAPPING_DATAID + vgroup);
                }

                getAddressListFromStorage(rGroup, watcher);
            } catch (Exception e) {
                throw TxcException.nestedException(e);
            }

        }

        //add diamond listener on vgroup, so it will not been changed if rgroup changed
        TxcConfigHolder.getInstance().addListener(VGROUP_MAPPING_DATAID + vgroup, "TXC_GROUP",
                new ITxcManagerListener() {
                    public Executor getExecutor() {
                        return null;
                    }

                    public void receiveConfigInfo(String rGroup) {

                        synchronized (AddressManagerDiamondImpl.this) {
                            try {
                                logger.info("vgroup mapping changed to:" + rGroup);
                                // Passing a null watcher makes getAddressListFromStorage reuse the
                                // watcher of the current observer.
                                getAddressListFromStorage(rGroup, null);

                            } catch (InterruptedException e) {
                                logger.error(TxcErrCode.DiamondAddVgroupListenerError, e);
                            }
                        }
                    }
                });
    }

    public List<String> getServerAddressList() {
        return serverAddressList;
    }

    public void setServerAddressList(List<String> serverAddressList) {
        this.serverAddressList = serverAddressList;
    }

    /**
     * Waits up to 60000 ms for the mapping; the result may be null or empty, which getAddressList
     * rejects.
     */
    public String getRGroupByVGroup(String vgroupname) throws IOException {
        return TxcConfigHolder.getInstance()
                .getConfig(VGROUP_MAPPING_DATAID + vgroupname, "TXC_GROUP",
                        60000L);

    }

    public boolean fetchAndReverseRGroupByVGroup(String vgroupname, String changedRGroup, HttpSecurity httpSecurity) {
        // Locks the shared rGroupList so that the reorder, the publish and any undo happen as one
        // step with respect to getAddressListFromStorage.
        synchronized (RpcClient.getInstance().rGroupList) {
            // Only two or more groups can be swapped; when changedRGroup is given it must still be
            // first, so a request naming a group that is no longer first is refused.
            if (RpcClient.getInstance().rGroupList.size() < 2) {
                return false;
            } else if (changedRGroup != null && !changedRGroup.equals(RpcClient.getInstance().rGroupList.get(0))) {
                return false;
            }

            // Reversal moves the last group to the front; e.g. [a, b] becomes [b, a] and is
            // published as "b\na".
            Collections.reverse(RpcClient.getInstance().rGroupList);

            boolean flag = false;
            StringBuilder sb = new StringBuilder();
            for (String s : RpcClient.getInstance().rGroupList) {
                if (flag) {
                    sb.append('\n');
                } else {
                    flag = true;
                }
                sb.append(s);
            }

            try {
                TxcConfigHolder.getInstance().putSingle(VGROUP_MAPPING_DATAID + vgroupname, "TXC_GROUP", sb.toString(),
                        httpSecurity);
            } catch (Exception e) {
                logger.warn(
                        "publish " + VGROUP_MAPPING_DATAID + vgroupname + " to " + sb + " fail.");
                // Reversing again restores the order the config entry still holds.
                Collections.reverse(RpcClient.getInstance().rGroupList);
                return false;
            }

            logger.alarm(VGROUP_MAPPING_DATAID + vgroupname + " changed to " + sb);
            return true;
        }
    }

    public synchronized void getAddressListFromStorage(String rGroup, AddressWatcher watcher) throws InterruptedException {

        // Empty input returns at once and leaves rGroupList, the observer and the latch untouched,
        // with no wait.
        if (StringUtils.isEmpty(rGroup)) {
            return;
        }
        List<String> rGroupList = TxcString.readLineToList(rGroup);
        if (rGroupList == null || rGroupList.size() == 0) {
            return;
        }

        //set rGroup list
        synchronized (RpcClient.getInstance().rGroupList) {
            // Cleared and refilled under the list's lock so that other lockers never see it half
            // built.
            RpcClient.getInstance().rGroupList.clear();
            for (int i = 0; i < rGroupList.size(); i++) {
                RpcClient.getInstance().rGroupList.add(rGroupList.get(i));
            }
        }

        // Only the first real group's server list is fetched; the other groups stay in rGroupList
        // for fetchAndReverseRGroupByVGroup to swap in.
        String dataId = GROUPLIST_DATAID + rGroupList.get(0);
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        if (curObserver != null) {
            // reuse the watcher of the previous observer and disable that observer
            watcher = curObserver.watcher;
            // Disabling first makes any late callback to the old observer return before it reaches
            // the watcher or the latch.
            curObserver.disable();
            if (!TxcConfigHolder.isConsoleConfig) {
                DiamondUtil.current().removeListener(dataId, "TXC_GROUP", curObserver);
            }
        }

        if (watcher == null) {
            // A first call must supply a watcher, while later calls inherit the old observer's
            // watcher.
            throw new RuntimeException("watcher is null");
        }
        // Registering before the fetch lets a change that arrives between the two still reach the
        // new observer.
        curObserver = new MyConfigServerObserver(countDownLatch, watcher);
        TxcConfigHolder.getInstance().addListener(dataId, "TXC_GROUP", curObserver);

        try {
            String content = TxcConfigHolder.getInstance().getConfig(dataId, "TXC_GROUP", 60000L);
            if (content == null) {
                throw new TxcException("grouplist is null, dataId:" + dataId);
            } else {
                // This first dataChange counts the latch down, so the wait below returns unless
                // the observer was disabled in the meantime.
                List<String> serverAddressList = curObserver.dataChange(content);
                if (serverAddressList != null) {
                    for (String serverAddress : serverAddressList) {
                        // Each server address is mapped to the first real group, the one it was
                        // read from.
                        RpcClient.getInstance().serverAddressToRGroupMap.put(serverAddress, rGroupList.get(0));
                    }
                }
            }
        } catch (IOException e) {
            // After a failed fetch the method still waits below until a listener callback delivers
            // the list.
            logger.error(TxcErrCode.DiamondGetConfig, e);
        }

        // it may blocked
        countDownLatch.await();
    }

    /**
     * Listener for one grouplist entry: it resolves VIPs, notifies the watcher and releases the
     * load waiting on its latch.
     */
    private class MyConfigServerObserver implements ITxcManagerListener {

        private CountDownLatch countDownLatch;

        private AddressWatcher watcher;

        /**
         * Set by disable and checked under the same monitor in dataChange, so a disabled observer
         * ignores every later update.
         */
        private boolean disable = false;

        private MyConfigServerObserver(CountDownLatch countDownLatch, AddressWatcher watcher) {
            this.countDownLatch = countDownLatch;
            this.watcher = watcher;
        }


        private synchronized List<String> dataChange(String data) {
            if (disable) {
                return null;
            }

            List<String> serverAddressList = TxcString.readLineToList(data);
            if (serverAddressList != null) {
                for (String serverAddress : serverAddressList) {
                    String vipAddressDataId = TxcString.toServerAddressVipDataId(serverAddress);
                    // -1 means no retry has started. Under forced checking the first miss sets it
                    // to 5 and each miss takes one off, so five misses in a row go 4, 3, 2, 1, 0
                    // and end the loop after about 2.5 s of sleep.
                    int retry = -1;
                    while (true) {
                        try {
                            // fast finish get vip
                            String vipAddress = TxcConfigHolder.getInstance()
                            		.getConfig(vipAddressDataId, "TXC_GROUP", 1000);
                            if (vipAddress != null) {
                                watcher.onVipAddressBind(serverAddress, vipAddress);
                                break;
                            } else if (!globalForceVipCheck) {
                                break;
                            } else {
                                if (retry == -1) {
                                    retry = 5;
                                }
                                retry--;
                                logger.info(String.format("get vip retry:%s", serverAddress));
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                        } catch (IOException e) {
                            // Error occurred, if global config do not open force vip, quit retry
                            logger.error(TxcErrCode.DiamondGetConfig.errCode, String.format("get vip failed:%s", serverAddress));
                            if (!globalForceVipCheck) {
                                break;
                            } else {
                                if (retry == -1) {
                                    retry = 5;
                                }
                                retry--;
                                logger.info(String.format("get vip retry:%s", serverAddress));
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e1) {
                                }
                            }
                        }

                        // loop break condition
                        if (retry <= 0) {
                            break;
                        }
                    }
                    // retry reaches 0 only when all five forced lookups missed; a found VIP or an
                    // unforced break leaves it at -1 or above 0.
                    if (retry == 0) {
                        // failed after retry policy, both alert and log
                    	TxcConfigHolder.getInstance()
                        		.sendAlertWithDelay(RpcClient.getVgroup(),
                                String.format("vip address not available [%s]", serverAddress), 10, RpcClient.getHttpSecurity());
                        logger.error(TxcErrCode.VipConfigIncompleteFailed.errCode, String.format("vip address not available, [%s]", serverAddress));
                    }
                }
                // The watcher gets the whole list after the VIP pass, including servers whose VIP
                // was not found.
                watcher.onAddressListChanged(serverAddressList);
            }
            // Only the first update that is not disabled releases the waiting load; later ones
            // find the count already at zero.
            if (countDownLatch.getCount() > 0) {
                countDownLatch.countDown();
            }
            return serverAddressList;
        }

        private synchronized void disable() {
            disable = true;
        }

        public Executor getExecutor() {
            return null;
        }

        /**
         * Config pushes arrive here and take the same path as the first fetch.
         */
        public void receiveConfigInfo(String content) {
            dataChange(content);
        }
    }


}
