/*
 * Runs two pieces of work through TxcTransactionTemplate.runATMT against the coordinator from
 * StandInCoordinator, then checks the outcome recorded for each global transaction. Each callback
 * saves the xid bound while it runs, and the test looks that xid up with getOutcome. The returning
 * run must end COMMITTED and pass its value through. The throwing run must end ROLLBACKED, its
 * exception must reach the caller, and no xid may stay bound on the thread.
 */
package com.taobao.txc.client;

import com.taobao.txc.client.template.TxcCallback;
import com.taobao.txc.client.template.TxcTransactionTemplate;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.coordinator.TxcCoordinator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * TxcTransactionTemplate against the coordinator stand-in: work that returns is committed, work
 * that throws rolled back.
 */
public class TemplateTransactionTest {

    @Test
    public void commitsOnReturnAndRollsBackOnThrow() throws Throwable {
        TxcCoordinator coordinator = StandInCoordinator.get();
        // Sets up the TxcClient for StandInCoordinator's application name and vgroup before any
        // transaction is begun.
        TxcClient.getInstance(StandInCoordinator.APP_NAME, StandInCoordinator.VGROUP, 1);
        TxcTransactionTemplate template = new TxcTransactionTemplate();
        // A one-element final array lets the anonymous callbacks hand the xid they saw back to the
        // test method.
        final String[] xid = new String[1];

        Object result = template.runATMT(new TxcCallback() {
            @Override
            public Object callback() {
                xid[0] = TxcContext.getCurrentXid();
                return "done";
            }
        }, 60000L, StandInCoordinator.APP_NAME, "TemplateTransactionTest.commit");
        // runATMT hands back exactly what the callback returned.
        assertEquals("done", result);
        assertNotNull(xid[0]);
        assertEquals(TxcCoordinator.COMMITTED, coordinator.getOutcome(xid[0]));

        try {
            template.runATMT(new TxcCallback() {
                @Override
                public Object callback() {
                    xid[0] = TxcContext.getCurrentXid();
                    throw new IllegalArgumentException("work failed");
                }
            }, 60000L, StandInCoordinator.APP_NAME, "TemplateTransactionTest.rollback");
            // Reached only if runATMT finished without passing the callback's exception on.
            fail("the exception of the work must reach the caller");
        } catch (IllegalArgumentException expected) {
            assertEquals("work failed", expected.getMessage());
        }
        assertNotNull(xid[0]);
        assertEquals(TxcCoordinator.ROLLBACKED, coordinator.getOutcome(xid[0]));
        // After the rolled-back run the thread has no xid bound, so the transaction does not leak
        // into code that runs next.
        assertNull(TxcContext.getCurrentXid());
    }
}
