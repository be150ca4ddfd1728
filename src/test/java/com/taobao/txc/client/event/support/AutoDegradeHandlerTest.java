/*
 * Drives the client's automatic degrade and upgrade by writing config files under the directory
 * named by diamond.local.dir. It writes a grouplist for a group on a loopback port nothing listens
 * on and rules that enable degrade. It then points the vgroup mapping at that group and runs
 * begins, each of which must fail with TxcException, until the client reports both degraded and
 * disabled. Pointing the mapping back at StandInCoordinator.RGROUP must then clear the degraded
 * flag. Every wait polls a Condition, and the finally block restores the mapping and turns degrade
 * off, waiting until no event listener remains.
 */
package com.taobao.txc.client.event.support;

import com.taobao.txc.client.StandInCoordinator;
import com.taobao.txc.client.TxcClient;
import com.taobao.txc.client.TxcClientContext;
import com.taobao.txc.client.template.TxcCallback;
import com.taobao.txc.client.template.TxcTransactionTemplate;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.rpc.impl.RpcClient;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * txc.degrade.enable registers AutoDegradeHandler; begins that fail while the vgroup points at a
 * cluster nobody listens on degrade txc (txc.degrade.count=2: the third failure), and once the
 * cluster is back the degrade check's successful begin upgrades it again (txc.upgrade.count=0).
 */
public class AutoDegradeHandlerTest {
    /**
     * A group name that only this test's grouplist file maps; its single address is a port that
     * was freed before use.
     */
    private static final String DEAD_RGROUP = "txc_degrade_dead_rgroup";
    /**
     * Data id of the rules file for the test vgroup; rewriting it is how the test switches degrade
     * on and off.
     */
    private static final String RULES = "com.taobao.txc.rules." + StandInCoordinator.VGROUP;

    @Test
    public void beginFailuresDegradeAndSuccessfulChecksUpgrade() throws Exception {
        StandInCoordinator.get();
        TxcClient.getInstance(StandInCoordinator.APP_NAME, StandInCoordinator.VGROUP, 1);
        File group = new File(System.getProperty("diamond.local.dir"), "TXC_GROUP");
        ServerSocket socket = new ServerSocket(0);
        // The port comes from a socket that is closed again at once, so connecting to it is
        // expected to fail.
        int deadPort = socket.getLocalPort();
        socket.close();
        write(group, "com.taobao.txc.grouplist." + DEAD_RGROUP, "127.0.0.1:" + deadPort);
        write(group, RULES, "txc.degrade.enable=true\ntxc.degrade.count=2\ntxc.upgrade.count=0\n"
                + "txc.cluster.switch.enable=false");
        try {
            // The rules file is picked up asynchronously, so the test waits until a listener is
            // registered before it counts any failures.
            waitFor(true, new Condition() {
                public boolean met() {
                    return TxcClientContext.anyTxcClientEventListener();
                }
            });
            useRGroup(group, DEAD_RGROUP);
            TxcTransactionTemplate template = new TxcTransactionTemplate();
            // Exactly three begins are run. Each must raise TxcException, and any other throwable
            // fails the test wrapped in an AssertionError.
            for (int i = 0; i < 3; i++) {
                try {
                    template.runATMT(new TxcCallback() {
                        public Object callback() {
                            return null;
                        }
                    }, 60000L, StandInCoordinator.APP_NAME, "AutoDegradeHandlerTest");
                    fail("begin must fail while the cluster is down");
                } catch (TxcException expected) {
                } catch (Throwable other) {
                    throw new AssertionError(other);
                }
            }
            assertTrue(TxcClientContext.getTxcApplicationContext().isTxcDegraded());
            assertTrue(TxcClientContext.isTxcDisabled());

            // With the live group back in the mapping, the periodic check's begin can succeed, and
            // the loop only waits for the flag to drop.
            useRGroup(group, StandInCoordinator.RGROUP);
            waitFor(false, new Condition() {
                public boolean met() {
                    return TxcClientContext.getTxcApplicationContext().isTxcDegraded();
                }
            });
            assertFalse(TxcClientContext.isTxcDisabled());
        } finally {
            useRGroup(group, StandInCoordinator.RGROUP);
            write(group, RULES, "txc.degrade.enable=false\ntxc.cluster.switch.enable=false");
            // Waits until the listener is removed, so that later tests do not inherit an active
            // handler.
            waitFor(false, new Condition() {
                public boolean met() {
                    return TxcClientContext.anyTxcClientEventListener();
                }
            });
        }
    }

    /**
     * Writes the vgroup mapping and blocks until RpcClient has that group first in rGroupList, so
     * the calls that follow go to it.
     */
    private static void useRGroup(File group, final String rGroup) throws Exception {
        write(group, "vgroup_mapping_" + StandInCoordinator.VGROUP, rGroup);
        waitFor(true, new Condition() {
            public boolean met() {
                return rGroup.equals(RpcClient.getInstance().rGroupList.peekFirst());
            }
        });
    }

    private interface Condition {
        boolean met();
    }

    /** Polls at most 60 s, the degrade check runs every 5 s. */
    private static void waitFor(boolean expected, Condition condition) throws InterruptedException {
        for (int i = 0; i < 600 && condition.met() != expected; i++) {
            Thread.sleep(100);
        }
        if (condition.met() != expected) {
            fail("condition never became " + expected);
        }
    }

    private static void write(File group, String dataId, String content) throws Exception {
        // Replaces the whole content stored under the data id; the client reads each write as new
        // config.
        Files.write(new File(group, dataId).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
