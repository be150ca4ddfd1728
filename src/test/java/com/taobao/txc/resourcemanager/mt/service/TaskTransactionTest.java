/*
 * Runs four global transactions through TxcTransactionManagerImpl on the test thread, each begun
 * with a TaskParameter that names a handler and carries a udata string. A Spring context builds
 * the scanner in mode 2. The handler registered as mailer appends "xid udata" to the shared
 * handled list, so after each outcome the list shows whether the task ran. The steps share the
 * list and the thread's transaction context, so they must run in this order; the list is cleared
 * before the sync, async and rollback steps but not after the rollback.
 */
package com.taobao.txc.resourcemanager.mt.service;

import com.taobao.txc.client.StandInCoordinator;
import com.taobao.txc.client.aop.TxcTransactionScaner;
import com.taobao.txc.client.api.TxcTransactionManager;
import com.taobao.txc.client.api.impl.TxcTransactionManagerImpl;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.task.TaskParameter;
import com.taobao.txc.coordinator.TxcCoordinator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.Assert.assertEquals;

/**
 * A task begun with TxcTransactionManager.begin(TaskParameter), as the MT branch "task": run before
 * the global commit (sync) or by the coordinator's phase-two commit (async), dropped on rollback,
 * and dropped with a log line when no handler has its name.
 */
public class TaskTransactionTest {
    static final List<String> handled = new CopyOnWriteArrayList<String>();

    @Configuration
    public static class App {
        @Bean
        public static TxcTransactionScaner txcTransactionScaner() {
            return new TxcTransactionScaner(StandInCoordinator.APP_NAME, StandInCoordinator.VGROUP, 2);
        }
    }

    @Test
    public void taskRunsOnCommitOnlyAndUnknownHandlerStillEnds() throws Exception {
        TxcCoordinator coordinator = StandInCoordinator.get();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(App.class);
        try {
            // Registered once and kept for all four steps; it reports success by returning true.
            MtServiceTaskImpl.registerTaskHandler("mailer", new MtServiceTaskImpl.TaskHandler() {
                @Override
                public boolean handle(String xid, long branchId, String udata) {
                    handled.add(xid + " " + udata);
                    return true;
                }
            });
            TxcTransactionManager tm = TxcTransactionManagerImpl.getInstance();

            tm.begin(task("mailer", "sync"));
            String xid = TxcContext.getCurrentXid();
            // With commit(true) the task runs before commit returns, so handled already holds the
            // one "xid sync" entry.
            tm.commit(true);
            assertEquals(TxcCoordinator.COMMITTED, coordinator.getOutcome(xid));
            assertEquals(Arrays.asList(xid + " sync"), handled);

            handled.clear();
            tm.begin(task("mailer", "async"));
            xid = TxcContext.getCurrentXid();
            // With commit(false) the task is left to phase two, yet the assert right after finds
            // it, so that phase has finished by the time commit returns.
            tm.commit(false);
            assertEquals(TxcCoordinator.COMMITTED, coordinator.getOutcome(xid));
            assertEquals(Arrays.asList(xid + " async"), handled);

            handled.clear();
            tm.begin(task("mailer", "rolled back"));
            xid = TxcContext.getCurrentXid();
            // The task is dropped; handled is left as it is and is checked as empty only after the
            // next step, so one assert covers both steps.
            tm.rollback();
            assertEquals(TxcCoordinator.ROLLBACKED, coordinator.getOutcome(xid));

            // No handler is registered as nobody, so the transaction still commits and nothing is
            // added to handled.
            tm.begin(task("nobody", "lost"));
            xid = TxcContext.getCurrentXid();
            tm.commit(true);
            assertEquals(TxcCoordinator.COMMITTED, coordinator.getOutcome(xid));
            assertEquals(Collections.emptyList(), handled);
        } finally {
            context.close();
        }
    }

    /**
     * Builds a task for the given handler name and udata, with 60000 as its end-time timeout.
     */
    private static TaskParameter task(String handlerName, String udata) {
        TaskParameter para = new TaskParameter();
        para.setTaskHandlerName(handlerName);
        para.setUdata(udata);
        para.setEndTimeTimeout(60000L);
        return para;
    }
}
