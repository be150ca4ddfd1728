/*
 * Exercises the cluster-switch handler through files under the diamond.local.dir directory. It
 * writes a grouplist for a group on a dead loopback port, a backup mapping naming
 * StandInCoordinator.RGROUP, and rules that enable the switch with degrade off. After pointing the
 * vgroup at the dead group, it keeps calling runATMT, sleeping 200 ms after each TxcException,
 * until a callback runs and records an xid. It then checks that the mapping file names the backup
 * group, that RpcClient uses that group first, and that the coordinator committed the xid. The
 * finally block restores the mapping and disables the switch.
 */
package com.taobao.txc.client.event.support;

import com.taobao.txc.client.StandInCoordinator;
import com.taobao.txc.client.TxcClient;
import com.taobao.txc.client.TxcClientContext;
import com.taobao.txc.client.template.TxcCallback;
import com.taobao.txc.client.template.TxcTransactionTemplate;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.coordinator.TxcCoordinator;
import com.taobao.txc.rpc.impl.RpcClient;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * txc.cluster.switch.enable registers ClusterSwitch; while the vgroup points at a cluster nobody
 * listens on, the begin failure over txc.cluster.switch.threshold=2 publishes the backup cluster
 * (vgroup_backup_mapping_{vgroup}) as the vgroup's mapping, the client follows it and begins on
 * the stand-in again.
 */
public class ClusterSwitchTest {
    /**
     * A group name that only this test maps; its grouplist points at a port that was freed before
     * use.
     */
    private static final String DEAD_RGROUP = "txc_switch_dead_rgroup";
    private static final String RULES = "com.taobao.txc.rules." + StandInCoordinator.VGROUP;

    @Test
    public void beginFailuresSwitchToTheBackupCluster() throws Throwable {
        TxcCoordinator coordinator = StandInCoordinator.get();
        TxcClient.getInstance(StandInCoordinator.APP_NAME, StandInCoordinator.VGROUP, 1);
        File group = new File(System.getProperty("diamond.local.dir"), "TXC_GROUP");
        ServerSocket socket = new ServerSocket(0);
        int deadPort = socket.getLocalPort();
        socket.close();
        write(group, "com.taobao.txc.grouplist." + DEAD_RGROUP, "127.0.0.1:" + deadPort);
        // The backup mapping names the group the switch will publish; here it is the live
        // coordinator group.
        write(group, "vgroup_backup_mapping_" + StandInCoordinator.VGROUP, StandInCoordinator.RGROUP);
        // Degrade is kept off, so the begin failures are left to the switch handler alone.
        write(group, RULES, "txc.cluster.switch.enable=true\ntxc.cluster.switch.threshold=2\n"
                + "txc.degrade.enable=false");
        try {
            waitFor(new Condition() {
                public boolean met() {
                    return TxcClientContext.anyTxcClientEventListener();
                }
            });
            useRGroup(group, DEAD_RGROUP);
            TxcTransactionTemplate template = new TxcTransactionTemplate();
            final String[] xid = new String[1];
            int failures = 0;
            // xid[0] is set only inside the callback, so the loop ends with the first run that got
            // as far as the work. Only TxcException is retried; any other throwable leaves the
            // test method.
            while (xid[0] == null) {
                try {
                    template.runATMT(new TxcCallback() {
                        public Object callback() {
                            xid[0] = TxcContext.getCurrentXid();
                            return null;
                        }
                    }, 60000L, StandInCoordinator.APP_NAME, "ClusterSwitchTest");
                } catch (TxcException beginFailed) {
                    // the switch is published with the third failure and followed within seconds
                    assertTrue("no switch after " + failures + " failures", ++failures < 100);
                    Thread.sleep(200);
                }
            }
            // At least one failure shows that the first begins really went to the dead group
            // before the switch took effect.
            assertTrue(failures > 0);
            // Reads the mapping file back, to check that the switch wrote the backup group into
            // the config and did not only change client memory.
            assertEquals(StandInCoordinator.RGROUP, read(group, "vgroup_mapping_" + StandInCoordinator.VGROUP));
            assertEquals(StandInCoordinator.RGROUP, RpcClient.getInstance().rGroupList.peekFirst());
            // The run after the switch committed on the coordinator from StandInCoordinator.get.
            assertEquals(TxcCoordinator.COMMITTED, coordinator.getOutcome(xid[0]));
        } finally {
            useRGroup(group, StandInCoordinator.RGROUP);
            write(group, RULES, "txc.cluster.switch.enable=false\ntxc.degrade.enable=false");
            waitFor(new Condition() {
                public boolean met() {
                    return !TxcClientContext.anyTxcClientEventListener();
                }
            });
        }
    }

    /**
     * Writes the vgroup mapping and blocks until RpcClient has that group first in rGroupList.
     */
    private static void useRGroup(File group, final String rGroup) throws Exception {
        write(group, "vgroup_mapping_" + StandInCoordinator.VGROUP, rGroup);
        waitFor(new Condition() {
            public boolean met() {
                return rGroup.equals(RpcClient.getInstance().rGroupList.peekFirst());
            }
        });
    }

    private interface Condition {
        boolean met();
    }

    /** Polls at most 30 s. */
    private static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.met(); i++) {
            Thread.sleep(100);
        }
        assertTrue("condition not met", condition.met());
    }

    /**
     * The test compares the whole file content, so its check passes only if the file holds exactly
     * the group name.
     */
    private static String read(File group, String dataId) throws Exception {
        return new String(Files.readAllBytes(new File(group, dataId).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the whole content stored under the data id.
     */
    private static void write(File group, String dataId, String content) throws Exception {
        Files.write(new File(group, dataId).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
