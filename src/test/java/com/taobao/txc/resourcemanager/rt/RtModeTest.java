package com.taobao.txc.resourcemanager.rt;

import com.alibaba.druid.pool.DruidDataSource;
import com.taobao.txc.client.StandInCoordinator;
import com.taobao.txc.client.aop.TxcTransactionScaner;
import com.taobao.txc.client.rt.RTManager;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.coordinator.TxcCoordinator;
import com.taobao.txc.datasource.cobar.TxcDataSource;
import com.taobao.txc.parser.struct.LogType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * RT mode against MariaDB (txc_sample1 from sql/setup.sql) and the coordinator stand-in: an update
 * run between RTManager.beginRT and endRT that fails (its row is locked by another session) is
 * recorded as a retry branch; the coordinator commits the branch and the client runs the recorded
 * SQL, so the update lands once the row is free.
 */
public class RtModeTest {
    private static final String TABLE = "students_0002";
    private static final long ROW = 9001L;

    private static DruidDataSource raw;
    private static AnnotationConfigApplicationContext context;

    public static class CreditService {
        private final JdbcTemplate db;

        public CreditService(JdbcTemplate db) {
            this.db = db;
        }

        public void credit(long id, int value) {
            // endRT sits in finally so the retry context is left even when the update throws. The
            // tests assert afterwards that the thread is no longer in a retry context.
            RTManager.beginRT(60000);
            try {
                db.update("update " + TABLE + " set value = ? where id = ?", value, id);
            } finally {
                RTManager.endRT();
            }
        }
    }

    @Configuration
    public static class Config {
        @Bean
        public static TxcTransactionScaner txcTransactionScaner() {
            return new TxcTransactionScaner(StandInCoordinator.APP_NAME, StandInCoordinator.VGROUP, 1);
        }

        @Bean
        public CreditService creditService() {
            // TxcDataSource wraps the same pool whose init SQL sets the 1-second lock wait, so the
            // update below gives up quickly.
            return new CreditService(new JdbcTemplate(new TxcDataSource(raw)));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        StandInCoordinator.get();
        raw = new DruidDataSource();
        raw.setDriverClassName("org.mariadb.jdbc.Driver");
        raw.setUrl("jdbc:mariadb://127.0.0.1:3306/txc_sample1");
        raw.setUsername("txc");
        raw.setPassword("txc");
        raw.setDbType("mysql");
        // a statement waiting for a locked row gives up after a second
        raw.setConnectionInitSqls(Collections.singletonList("SET SESSION innodb_lock_wait_timeout = 1"));
        context = new AnnotationConfigApplicationContext(Config.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (context != null) {
            context.close();
        }
        // the journal row the retry branch wrote for this run's coordinator
        new JdbcTemplate(raw).update("delete from txc_undo_log where status = ? and server = ?",
                LogType.RT_JOURNEL.getValue(), "127.0.0.1:" + StandInCoordinator.get().getPort());
        raw.close();
    }

    @Test
    public void failedUpdateIsRetriedOnCommit() throws Exception {
        JdbcTemplate plain = new JdbcTemplate(raw);
        // The row is reset to value 100 so the check that the value is still 100 after the failed
        // update starts from a known value.
        plain.update("delete from " + TABLE + " where id = ?", ROW);
        plain.update("insert into " + TABLE + " (id, name, value) values (?, 'rt', 100)", ROW);

        // This separate connection takes the row lock with SELECT ... FOR UPDATE inside an open
        // transaction and holds it until the rollback in finally.
        Connection blocker = raw.getConnection();
        try {
            blocker.setAutoCommit(false);
            PreparedStatement lock = blocker.prepareStatement("select value from " + TABLE + " where id = ? for update");
            lock.setLong(1, ROW);
            lock.executeQuery().close();
            lock.close();

            // the update times out on the locked row: recorded as a retry branch, not thrown
            context.getBean(CreditService.class).credit(ROW, 42);
            assertEquals(100, plain.queryForInt("select value from " + TABLE + " where id = ?", ROW));
        } finally {
            // The rollback releases the lock, and only then can the recorded SQL set the value to
            // 42.
            blocker.rollback();
            blocker.close();
        }

        // the coordinator commits the retry branch: the client runs the recorded SQL and answers
        TxcCoordinator coordinator = StandInCoordinator.get();
        long deadline = System.currentTimeMillis() + 30000;
        // The test polls every 100 ms for up to 30 s until the row holds 42 and some outcome is
        // COMMITTED. The retry branch's xid is not known here, so any committed outcome is
        // accepted.
        while ((plain.queryForInt("select value from " + TABLE + " where id = ?", ROW) != 42
                || !coordinator.getOutcomes().containsValue(TxcCoordinator.COMMITTED))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(42, plain.queryForInt("select value from " + TABLE + " where id = ?", ROW));
        assertTrue(coordinator.getOutcomes().containsValue(TxcCoordinator.COMMITTED));
        assertTrue(!TxcContext.inRetryContext());
    }

    @Test
    public void retryBranchCannotBeginInsideGlobalTransaction() {
        // Binding an xid makes the thread look as if it is inside a global transaction. The unbind
        // in finally keeps that state from leaking into later tests on this thread.
        TxcContext.bind("127.0.0.1:8091:1", null);
        try {
            RTManager.beginRT(1000);
            fail("RT inside an AT/MT transaction must be refused");
        } catch (TxcException expected) {
            // A refused beginRT must not leave the thread in a retry context.
            assertTrue(!TxcContext.inRetryContext());
        } finally {
            TxcContext.unbind();
        }
    }
}
