/*
 * Builds Spring contexts around OrderService and asks the coordinator from
 * StandInCoordinator.get() which outcome each @TxcTransaction call left behind. Each annotated
 * method copies the xid it sees in TxcContext into lastXid, and the test reads it back afterwards
 * to look up the outcome. One test configures the scanner through constructor arguments. The other
 * configures it through system properties, which it sets before the context is built and clears in
 * finally so later tests start without them.
 */
package com.taobao.txc.client;

import com.taobao.txc.client.aop.TxcTransactionScaner;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.coordinator.TxcCoordinator;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * A Spring context holding TxcTransactionScaner and an annotated bean, run against the
 * coordinator stand-in: the method that returns is committed, the one that throws rolled back.
 */
public class AnnotationTransactionTest {

    public static class OrderService {
        /**
         * Volatile so a value written inside the annotated call is visible to any thread that
         * reads it later; null until an annotated method has run.
         */
        private volatile String lastXid;

        public String getLastXid() {
            return lastXid;
        }

        @TxcTransaction(timeout = 60000)
        public String placeOrder() {
            // Read inside the method body; a null here means the call ran without a global
            // transaction, which the tests reject with assertNotNull.
            lastXid = TxcContext.getCurrentXid();
            return "placed";
        }

        @TxcTransaction(timeout = 60000)
        public void refuseOrder() {
            lastXid = TxcContext.getCurrentXid();
            // lastXid is already set when this throws, so the test can still find the transaction
            // it expects to be rolled back.
            throw new IllegalStateException("order refused");
        }
    }

    @Configuration
    public static class Config {
        @Bean
        public static TxcTransactionScaner txcTransactionScaner() {
            // The same three values the other test supplies through txc.appname, txc.servergroup
            // and txc.mode.
            return new TxcTransactionScaner(StandInCoordinator.APP_NAME, StandInCoordinator.VGROUP, 1);
        }

        @Bean
        public OrderService orderService() {
            return new OrderService();
        }
    }

    @Configuration
    public static class DefaultClientConfig {
        @Bean
        public static TxcTransactionScaner txcTransactionScaner() {
            return new TxcTransactionScaner();
        }

        @Bean
        @Scope("prototype")
        public OrderService orderService() {
            return new OrderService();
        }
    }

    /**
     * The default scanner takes its names from the properties; every instance of a prototype bean
     * is wrapped, also under a bean name another context has seen.
     */
    @Test
    public void defaultScannerWrapsEveryPrototypeInstance() throws Exception {
        TxcCoordinator coordinator = StandInCoordinator.get();
        // Set before the context is constructed, because the no-argument scanner is created while
        // the context is being built.
        System.setProperty("txc.appname", StandInCoordinator.APP_NAME);
        System.setProperty("txc.servergroup", StandInCoordinator.VGROUP);
        System.setProperty("txc.mode", "1");
        AnnotationConfigApplicationContext context = null;
        try {
            context = new AnnotationConfigApplicationContext(DefaultClientConfig.class);
            // Two rounds, each on a new prototype instance; both instances must run inside a
            // global transaction.
            for (int i = 0; i < 2; i++) {
                OrderService service = context.getBean(OrderService.class);
                assertEquals("placed", service.placeOrder());
                assertNotNull("instance " + i + " ran without a global transaction", service.getLastXid());
                // Expected COMMITTED because placeOrder returned normally.
                assertEquals(TxcCoordinator.COMMITTED, coordinator.getOutcome(service.getLastXid()));
            }
        } finally {
            System.clearProperty("txc.appname");
            System.clearProperty("txc.servergroup");
            System.clearProperty("txc.mode");
            if (context != null) {
                context.close();
            }
        }
    }

    @Test
    public void commitsOnReturnAndRollsBackOnThrow() throws Exception {
        TxcCoordinator coordinator = StandInCoordinator.get();
        // No properties are set here; the scanner gets its names from its constructor arguments.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class);
        try {
            OrderService service = context.getBean(OrderService.class);

            assertEquals("placed", service.placeOrder());
            String committedXid = service.getLastXid();
            assertNotNull(committedXid);
            assertEquals(TxcCoordinator.COMMITTED, coordinator.getOutcome(committedXid));

            try {
                service.refuseOrder();
                // Reached only if refuseOrder returned without throwing.
                fail("the exception of the method must reach the caller");
            } catch (IllegalStateException expected) {
                assertEquals("order refused", expected.getMessage());
            }
            String rolledBackXid = service.getLastXid();
            assertNotNull(rolledBackXid);
            assertEquals(TxcCoordinator.ROLLBACKED, coordinator.getOutcome(rolledBackXid));
            // After both calls the test thread must carry no xid, so the context is cleared on the
            // exception path too.
            assertNull(TxcContext.getCurrentXid());
        } finally {
            context.close();
        }
    }
}
