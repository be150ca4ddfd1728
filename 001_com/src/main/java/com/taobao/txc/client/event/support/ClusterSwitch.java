/*
 * Moves this vgroup onto a configured backup cluster when transaction begins keep failing. On a
 * begin-failure event it takes the first entry of the RPC client's rGroup list as the current
 * cluster. Once the continuous failure count exceeds the threshold, it publishes the backup name
 * under "vgroup_mapping_" plus the vgroup in group "TXC_GROUP". A successful publish records a
 * timestamp that blocks further switches and starts the alarm window used while failures continue
 * on the backup. The enum holder loads the threshold through a config callback and the backup name
 * through an initial read plus a change listener.
 */
package com.taobao.txc.client.event.support;

import com.taobao.txc.client.event.TxcClientEvent;
import com.taobao.txc.client.event.TxcClientEventListener;
import com.taobao.txc.client.event.TxcClientExceptionContext;
import com.taobao.txc.client.event.TxcTransactionBeginFailureEvent;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.IConfigCallback;
import com.taobao.txc.common.config.ITxcManagerListener;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.rpc.impl.RpcClient;

import java.util.LinkedList;
import java.util.concurrent.Executor;

public class ClusterSwitch implements TxcClientEventListener {

    private static final LoggerWrap LOGGER = LoggerInit.logger;

    /**
     * Strict comparison: with the default 15, the 16th consecutive begin failure triggers the
     * switch.
     */
    private int clusterSwitchThreshold = 15;

    /**
     * Milliseconds after a switch during which failures on the backup are only logged; failures
     * after that raise a monitor alarm.
     */
    private int clusterSwitchAlarmAfterMillSecondsThreshold = 5000;

    private String backupCluster = null;

    /**
     * Zero means this instance has not published a switch. It is set only after a successful
     * publish and nothing here sets it back, so one instance switches at most once.
     */
    private long timestampOfClusterSwitched = 0;

    @Override
    public void onEvent(TxcClientEvent event) {
        // Too many continuous begin failures switch TXC to the backup cluster.
        if (event instanceof TxcTransactionBeginFailureEvent) { // Receive begin failure event
            LOGGER.info("Receive Event: " + event);

            // With no backup configured, every failure event returns here before the current
            // cluster or failure count is looked at.
            if (backupCluster == null) {
                LOGGER.info("No backup Cluster is configured. Nothing to do ...");
                return;
            }

            String currentCluster = getCurrentCluster();

            if (currentCluster == null) {
                LOGGER.info("Unknown current Cluster. Nothing to do ...");
                return;
            }

            if (backupCluster.equals(currentCluster)) {
                LOGGER.info("Already working on backup Cluster. Nothing to do ...");
                // The alarm needs a switch made by this instance: after a switch at T, a failure
                // at T+6000 alarms, while one at T+3000 only logs.
                if (timestampOfClusterSwitched>0 && (System.currentTimeMillis() - timestampOfClusterSwitched) > clusterSwitchAlarmAfterMillSecondsThreshold) {
                    // TXC is still NOT available after cluster switch; alarm threshold is 5 seconds;
                    LOGGER.monitor(TxcErrCode.UnknownAppError.errCode, "TXC is still NOT available after cluster switch on ["+timestampOfClusterSwitched+"]");
                }
                return;
            }

            // Reached when a switch was published but the rGroup list does not yet show the backup
            // first, so nothing is published again.
            if (timestampOfClusterSwitched > 0) {
                LOGGER.info("TXC cluster was changed since [" + timestampOfClusterSwitched+ "]. Let's wait ... ");
                return;
            }
            timestampOfClusterSwitched = 0;

            TxcTransactionBeginFailureEvent exceptionEvent = (TxcTransactionBeginFailureEvent)event;
            TxcClientExceptionContext exceptionContext = exceptionEvent.getExceptionContext();
            int count = exceptionContext.getContinuousCount();

            LOGGER.warn("TXC Transaction Begin Failure Since " + exceptionContext.getErrCode());

            if (count > clusterSwitchThreshold) {
                // DO Switch !!
                String vgroupMappingDataId = "vgroup_mapping_" + RpcClient.getVgroup();
                try {
                    TxcConfigHolder.getInstance().putSingle(vgroupMappingDataId, "TXC_GROUP", backupCluster);
                    // The timestamp is set only after the put returns, so a failed publish leaves
                    // it at zero and a later failure event tries again.
                    timestampOfClusterSwitched = System.currentTimeMillis();
                } catch (Exception e) {
                    LOGGER.warn("Failed to publish " + vgroupMappingDataId + "=" + backupCluster);
                    // Returning here skips the monitor message, which is logged only for a
                    // published switch.
                    return;
                }

                LOGGER.monitor(TxcErrCode.UnknownAppError.errCode, RpcClient.getVgroup() + " TXC Service is changed from "+ currentCluster + " into backup cluster " + backupCluster );
            }
        } // END: if
    } // END: onEvent

    private String getCurrentCluster() {
        // Only the first element counts as the current cluster; a null or empty list yields null,
        // which makes onEvent do nothing.
        LinkedList<String> rGroups = RpcClient.getInstance().rGroupList;
        LOGGER.info("RGroup List " + rGroups);
        if(rGroups == null || rGroups.size() == 0) {
            LOGGER.warn("No RGroup there, should NEVER happen ... ");
            return null;
        }
        return rGroups.get(0);
    }

    public static ClusterSwitch get(){
        // The first call runs the enum constructor, which reads the config, so the threshold and
        // backup cluster are loaded at that point.
        return SingletonMaker.INSTANCE.clusterSwitch;
    }

    @Override
    public String toString() {
        return "ClusterSwitch{" +
            "clusterSwitchThreshold=" + clusterSwitchThreshold +
            ", backupCluster='" + backupCluster + '\'' +
            '}';
    }

    private static enum SingletonMaker {
      INSTANCE;
      private ClusterSwitch clusterSwitch = new ClusterSwitch();
        SingletonMaker() {
            TxcConfigHolder.getInstance().checkTxcClusterSwitchThreshold(RpcClient.getVgroup(), new IConfigCallback() {
                @Override
                public void callback(String content) {
                    // A null value keeps the current threshold, and unparsable text is logged and
                    // also keeps it.
                    if (content != null)  {
                        try {
                            int threshold = Integer.parseInt(content);
                            clusterSwitch.clusterSwitchThreshold = threshold;
                        } catch (Throwable throwable) {
                            LOGGER.warn("Failed to parse txc.cluster.switch.threshold=" + content);
                        }
                    }
                }
            });
            final String backupClusterDataId = "vgroup_backup_mapping_" + RpcClient.getVgroup();
            clusterSwitch.backupCluster = TxcConfigHolder.getInstance().getConfig(backupClusterDataId, "TXC_GROUP");
            TxcConfigHolder.getInstance().addListener("vgroup_backup_mapping_" + RpcClient.getVgroup(), "TXC_GROUP", new ITxcManagerListener() {
                @Override
                public Executor getExecutor() {
                    return null;
                }

                @Override
                public void receiveConfigInfo(String rGroup) {
                    // An empty config value is stored as null, which disables switching through
                    // the backup check at the top of onEvent.
                    if ("".equals(rGroup)) {
                        rGroup = null;
                    }
                    LOGGER.info("Backup Cluster is changed from " + clusterSwitch.backupCluster + " to " + rGroup);
                    clusterSwitch.backupCluster = rGroup;
                }
            });
            LOGGER.info("ClusterSwitch is inited [" + clusterSwitch + "]");
        }
    }

}
