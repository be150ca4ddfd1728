package com.taobao.txc.seata;

import com.taobao.txc.client.StandInCoordinator;
import com.taobao.txc.coordinator.TxcCoordinator;

import io.seata.core.context.RootContext;
import io.seata.core.model.BranchType;
import io.seata.rm.DefaultResourceManager;
import io.seata.spring.annotation.GlobalTransactional;
import io.seata.tm.TransactionManagerHolder;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.support.SpringFactoriesLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The auto-configuration named in spring.factories, with seata.txc.* set, creates the scanner; a
 * method marked with Seata's @GlobalTransactional then begins, commits and rolls back through
 * the TXC client and the coordinator stand-in.
 */
public class SeataOnTxcAutoConfigurationTest {

    public static class Work {
        /**
         * Static and volatile so the xid is still readable after run throws and no value is
         * returned.
         */
        static volatile String xid;

        @GlobalTransactional(name = "SeataOnTxcAutoConfigurationTest.work")
        public String run(boolean fail) {
            // Recorded before the possible throw, so the rollback case can still look up its
            // transaction.
            Work.xid = RootContext.getXID();
            if (fail) {
                throw new IllegalStateException("work failed");
            }
            return Work.xid;
        }
    }

    /**
     * Registers Work as a bean, so the scanner can wrap its annotated method in a proxy.
     */
    @Configuration
    public static class App {
        @Bean
        public Work work() {
            return new Work();
        }
    }

    @Test
    public void globalTransactionalFollowsCoordinatorOutcome() throws Exception {
        // Fetched before the context starts; it is later asked for the outcome of each xid.
        TxcCoordinator coordinator = StandInCoordinator.get();
        // Seata reads its own settings from files; without them, a system property names the type
        System.setProperty("config.type", "file");
        System.setProperty("config.file.name", "file.conf");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        Map<String, Object> properties = new HashMap<String, Object>();
        // These two settings configure the scanner; the source goes first so it takes precedence
        // over other property sources.
        properties.put("seata.txc.applicationId", StandInCoordinator.APP_NAME);
        properties.put("seata.txc.txServiceGroup", StandInCoordinator.VGROUP);
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        // Of the auto-configuration names in spring.factories, only those in this package are
        // registered, so others on the classpath cannot change the result.
        for (String name : SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class,
                getClass().getClassLoader())) {
            if (name.startsWith("com.taobao.txc.seata.")) {
                context.register(Class.forName(name));
            }
        }
        context.register(App.class);
        // Refresh creates the scanner and the proxied Work bean.
        context.refresh();
        try {
            assertNotNull(context.getBean(GlobalTransactionScannerAliyun.class));
            // Seata's loader picks the adaptors named in META-INF/services by their @LoadLevel order
            assertTrue(TransactionManagerHolder.get() instanceof TransactionManagerAliyunAdaptor);
            assertTrue(DefaultResourceManager.get().getResourceManager(BranchType.AT)
                    instanceof ResourceManagerATAliyunAdaptor);
            // The bean is fetched from the context so calls go through the transactional proxy.
            Work work = context.getBean(Work.class);

            // A non-null return shows a global transaction was bound while the method ran.
            String xid = work.run(false);
            assertNotNull(xid);
            assertEquals(TxcCoordinator.COMMITTED, coordinator.getOutcome(xid));
            // Once the call returns, the xid must no longer be bound to the thread.
            assertNull(RootContext.getXID());

            try {
                // The exception must come out unchanged after the rollback.
                work.run(true);
                fail("the exception of the work must reach the caller");
            } catch (IllegalStateException expected) {
                assertEquals("work failed", expected.getMessage());
            }
            assertNotNull(Work.xid);
            assertEquals(TxcCoordinator.ROLLBACKED, coordinator.getOutcome(Work.xid));
            assertNull(RootContext.getXID());
        } finally {
            // Closed in finally so a failed assertion does not leave the context and its beans
            // running.
            context.close();
        }
    }
}
