/*
 * Runs MT mode end to end in a Spring context with the scanner in mode 2 and an AccountService
 * bean proxied by MTRelationShipManager with the mtBranchInterceptor. An OrderService, whose
 * @TxcTransaction method calls the try method reserve, drives the transactions. Every call the
 * service receives is appended to the shared calls list, and the tests read that list back in
 * order. From the reserve entry they take the xid and branch id, which must reappear in the
 * confirm or cancel entry that matches the coordinator's outcome. A second test asks
 * MtResourceManager directly about an unknown branch name and about read locks.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.client.StandInCoordinator;
import com.taobao.txc.client.aop.MTRelationShipManager;
import com.taobao.txc.client.aop.TxcTransactionScaner;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.coordinator.TxcCoordinator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * MT mode from a Spring context: the scanner in mode 2, an MT service wired through
 * MTRelationShipManager and MtBranchInterceptor, and a @TxcTransaction caller. The coordinator
 * stand-in's commit reaches the service's commit method, its rollback the rollback method.
 */
public class MtModeTest {

    public interface AccountService {
        /**
         * The annotation names the branch and, by name, the implementation methods for phase two:
         * confirm on commit and cancel on rollback, each taking xid, branch id and a string.
         */
        @MtBranch(name = "mt_test_account", commitMethod = "confirm", rollbackMethod = "cancel")
        String reserve(String xid, long branchId, String amount);
    }

    /** what the MT service was asked to do, in order */
    static final List<String> calls = new CopyOnWriteArrayList<String>();

    public static class AccountServiceImpl implements AccountService {

        @Override
        public String reserve(String xid, long branchId, String amount) {
            // Records the xid and branch id as received. Split on spaces, the entry gives reserve,
            // xid, branch id and amount at positions 0 to 3.
            calls.add("reserve " + xid + " " + branchId + " " + amount);
            return "reserved " + amount;
        }

        /**
         * This method is not on the interface, so it is reachable only through the commitMethod
         * name in the annotation.
         */
        public boolean confirm(String xid, long branchId, String udata) {
            calls.add("confirm " + xid + " " + branchId);
            return true;
        }

        public void cancel(String xid, long branchId, String udata) {
            calls.add("cancel " + xid + " " + branchId);
        }
    }

    public static class OrderService {
        private AccountService accountService;

        public OrderService() {
        }

        public OrderService(AccountService accountService) {
            this.accountService = accountService;
        }

        @TxcTransaction(timeout = 60000)
        public String order(String amount, boolean fail) {
            // Passes null and 0 as xid and branch id, yet the test expects reserve to record an
            // xid the coordinator knows, so the call is changed on its way through the proxy.
            String reserved = accountService.reserve(null, 0L, amount);
            // Throwing after the try call rolls the global transaction back; the test sees this as
            // a ROLLBACKED outcome and a cancel entry.
            if (fail) {
                throw new IllegalStateException("order failed");
            }
            return reserved;
        }
    }

    @Configuration
    public static class Config {
        @Bean
        public static TxcTransactionScaner txcTransactionScaner() {
            // Declared static so that Spring can build this bean without first creating the Config
            // instance.
            return new TxcTransactionScaner(StandInCoordinator.APP_NAME, StandInCoordinator.VGROUP, 2);
        }

        /**
         * Collects the MT services before the scanner starts the client (order 1, before the
         * scanner's 2), so that MtResourceManager.init() sees them.
         */
        @Bean
        public static MTRelationShipManager mtRelationShipManager() {
            MTRelationShipManager manager = new MTRelationShipManager();
            manager.setOrder(1);
            manager.setBeanNames(new String[] {AccountService.class.getName()});
            // The interceptor is referenced by bean name, so this string must match the name of
            // the mtBranchInterceptor bean method.
            manager.setInterceptorNames("mtBranchInterceptor");
            return manager;
        }

        @Bean
        public MtBranchInterceptor mtBranchInterceptor() {
            return new MtBranchInterceptor();
        }

        @Bean
        public AccountService accountService() {
            return new AccountServiceImpl();
        }

        @Bean
        public OrderService orderService() {
            // Inside a @Configuration class, calling accountService() returns the container's
            // bean, the proxied one, so order's calls go through the interceptor.
            return new OrderService(accountService());
        }
    }

    @Test
    public void commitCallsConfirmAndRollbackCallsCancel() throws Exception {
        TxcCoordinator coordinator = StandInCoordinator.get();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class);
        try {
            OrderService orderService = context.getBean(OrderService.class);
            // Cleared after startup so that the sizes checked below count only this test's calls.
            calls.clear();

            assertEquals("reserved 10", orderService.order("10", false));
            // Two entries means phase two has already run when order returns: the reserve, then
            // the confirm.
            assertEquals(2, calls.size());
            String[] tried = calls.get(0).split(" ");
            assertEquals("reserve", tried[0]);
            // For example, the entry "reserve X 7 10" gives xid X and branch id 7, so confirm must
            // have been recorded as "confirm X 7".
            String xid = tried[1];
            assertEquals(TxcCoordinator.COMMITTED, coordinator.getOutcome(xid));
            assertEquals("confirm " + xid + " " + tried[2], calls.get(1));

            calls.clear();
            try {
                orderService.order("20", true);
                fail("the exception of the method must reach the caller");
            } catch (IllegalStateException expected) {
                assertEquals("order failed", expected.getMessage());
            }
            assertEquals(2, calls.size());
            tried = calls.get(0).split(" ");
            xid = tried[1];
            assertEquals(TxcCoordinator.ROLLBACKED, coordinator.getOutcome(xid));
            assertEquals("cancel " + xid + " " + tried[2], calls.get(1));

            // outside a global transaction the try method runs alone, no branch
            calls.clear();
            // Called on the bean directly, outside any global transaction: exactly one entry
            // follows, with no confirm or cancel after it.
            assertEquals("reserved 30", context.getBean(AccountService.class).reserve("x", 1L, "30"));
            assertEquals(1, calls.size());
        } finally {
            context.close();
        }
    }

    @Test
    public void unknownBranchIsNoMtBranchAndReadLocksAreRefused() {
        MtResourceManager manager = MtResourceManager.getTxcResourceManager();
        assertNotNull(manager);
        assertFalse(manager.isMtBranch("no_such_branch"));
        try {
            // Expected to fail with a TxcException whose message contains unsupport, for a known
            // branch name.
            manager.queryReadLocks("mt_test_account", 1L, "t:1");
            fail("MT branches hold no read locks");
        } catch (TxcException expected) {
            assertTrue(expected.getMessage().contains("unsupport"));
        }
    }
}
