/*
 * Runs @TxcTransaction methods of RowService against two MariaDB pools, each wrapped in
 * TxcDataSource, and then checks the results through the unwrapped pools. The JdbcTemplates from
 * raws() read rows and count txc_undo_log entries for an xid outside any global transaction, while
 * RowService writes through the wrapped templates. Before each test, row 1 is deleted and rows 2
 * and 3 are reset to value 100 on both databases, so every test starts from the same state. Class
 * setup sets txc.globallock, builds the pools and the auto-increment table, then creates the
 * Spring context. Teardown closes the context before the pools it uses.
 */
package com.taobao.txc.datasource.cobar;

import com.alibaba.druid.pool.DruidDataSource;
import com.taobao.txc.client.StandInCoordinator;
import com.taobao.txc.client.aop.TxcTransactionScaner;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.coordinator.TxcCoordinator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * AT mode end to end: two MariaDB databases from sql/setup.sql (txc_sample1, txc_sample2), each a
 * Druid pool wrapped in TxcDataSource, written by @TxcTransaction methods through the scanner,
 * against the coordinator stand-in. The transactions insert row 1, update row 2 and delete row 3 on
 * both databases.
 */
public class AtModeTransactionTest {
    /**
     * pool() appends the database name, so txc_sample1 gives a URL ending in /txc_sample1.
     */
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String TABLE = "students_0001";
    /**
     * Created in start on txc_sample1 only, the one database insertRowsWithoutKeys writes.
     */
    private static final String AUTO_TABLE = "students_auto";

    private static AnnotationConfigApplicationContext context;
    /**
     * Read by Config.rowService when the bean is created, so start must assign both pools before
     * building the context.
     */
    private static DruidDataSource raw1;
    private static DruidDataSource raw2;

    public static class RowService {
        private final JdbcTemplate db1;
        private final JdbcTemplate db2;
        private volatile String lastXid;
        /**
         * Kept apart from lastXid because holdRow runs on another thread while updateRow
         * overwrites lastXid.
         */
        private volatile String heldXid;

        public RowService(JdbcTemplate db1, JdbcTemplate db2) {
            this.db1 = db1;
            this.db2 = db2;
        }

        public String getLastXid() {
            return lastXid;
        }

        public String getHeldXid() {
            return heldXid;
        }

        /**
         * On db1 each statement commits by itself (autocommit), on db2 the three commit together in
         * one local transaction. Returns the undo-log rows of the transaction counted on both
         * databases before it ends.
         */
        @TxcTransaction(timeout = 60000)
        public int changeRows(boolean fail) throws SQLException {
            lastXid = TxcContext.getCurrentXid();
            // Each JdbcTemplate update here is its own statement, committed on its own.
            db1.update("insert into " + TABLE + " (id, name, value) values (?, 'new', 100)", 1);
            db1.update("update " + TABLE + " set value = 200 where id = ?", 2);
            db1.update("delete from " + TABLE + " where id = ?", 3);
            // A connection taken from the wrapped data source, so switching off autocommit below
            // happens inside the global transaction.
            Connection conn = db2.getDataSource().getConnection();
            try {
                conn.setAutoCommit(false);
                Statement st = conn.createStatement();
                st.executeUpdate("insert into " + TABLE + " (id, name, value) values (1, 'new', 100)");
                st.executeUpdate("update " + TABLE + " set value = 200 where id = 2");
                st.executeUpdate("delete from " + TABLE + " where id = 3");
                st.close();
                conn.commit();
            } finally {
                conn.close();
            }
            // Counted before returning or throwing, while the global transaction is still open; on
            // success this is 4, three on db1 plus one on db2.
            int undoLogs = undoLogCount(lastXid);
            // The local transactions are already committed at this point, so a rollback must undo
            // committed work on both databases.
            if (fail) {
                throw new IllegalStateException("refused");
            }
            return undoLogs;
        }

        /**
         * Updates row 2 and keeps its global transaction open until release counts down.
         */
        @TxcTransaction(timeout = 60000)
        public void holdRow(CountDownLatch held, CountDownLatch release) throws InterruptedException {
            heldXid = TxcContext.getCurrentXid();
            db1.update("update " + TABLE + " set value = 300 where id = ?", 2);
            // Signalled only after the update, so the other thread's write meets row 2 while this
            // transaction holds it.
            held.countDown();
            // The 30 s await gives up if release never counts down; the result is ignored and the
            // method then returns and commits.
            release.await(30, TimeUnit.SECONDS);
        }

        /**
         * On db1 rows 2 and 3 are updated through one prepared statement, bound and run once per
         * row; then row 2 again on a connection whose autocommit is switched back on without a
         * commit. Fails at the end.
         */
        @TxcTransaction(timeout = 60000)
        public void changeRowsThroughOneConnection() throws SQLException {
            lastXid = TxcContext.getCurrentXid();
            Connection conn = db1.getDataSource().getConnection();
            try {
                PreparedStatement ps = conn.prepareStatement("update " + TABLE + " set value = value + 1 where id = ?");
                // Same prepared statement, bound and executed twice: row 2, then row 3.
                ps.setInt(1, 2);
                ps.executeUpdate();
                ps.setInt(1, 3);
                ps.executeUpdate();
                ps.close();
                // Autocommit goes off only after the two prepared updates have each committed.
                conn.setAutoCommit(false);
                Statement st = conn.createStatement();
                st.executeUpdate("update " + TABLE + " set value = 500 where id = 2");
                st.close();
                // Under JDBC, turning autocommit back on during a transaction commits it, so row
                // 2's value 500 is committed here without a commit call.
                conn.setAutoCommit(true);
            } finally {
                conn.close();
            }
            // Rollback must bring row 2 back to 100 despite two changes (value + 1, then 500) and
            // row 3 back to 100 after its single increment.
            throw new IllegalStateException("refused");
        }

        /**
         * Inserts two rows on db1 whose keys the database generates, then fails.
         */
        @TxcTransaction(timeout = 60000)
        public void insertRowsWithoutKeys() {
            lastXid = TxcContext.getCurrentXid();
            // One statement inserts two rows whose ids come from auto_increment, so rollback must
            // find rows whose keys the client never supplied.
            db1.update("insert into " + AUTO_TABLE + " (name, value) values ('new', 100), ('new', 101)");
            throw new IllegalStateException("refused");
        }

        @TxcTransaction(timeout = 60000)
        public void updateRow() {
            lastXid = TxcContext.getCurrentXid();
            // Writes row 2, the same row holdRow keeps locked in
            // rowLockedByLiveTransactionIsRefused.
            db1.update("update " + TABLE + " set value = 400 where id = ?", 2);
        }
    }

    @Configuration
    public static class Config {
        @Bean
        public static TxcTransactionScaner txcTransactionScaner() {
            return new TxcTransactionScaner(StandInCoordinator.APP_NAME, StandInCoordinator.VGROUP, 1);
        }

        @Bean
        public RowService rowService() {
            return new RowService(new JdbcTemplate(new TxcDataSource(raw1)), new JdbcTemplate(new TxcDataSource(raw2)));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // read committed: the branches register their rows' locks (the default registers none)
        System.setProperty("txc.globallock", "2");
        // Called before the context is built, so the coordinator already exists when the scanner
        // is created.
        StandInCoordinator.get();
        raw1 = pool("txc_sample1");
        raw2 = pool("txc_sample2");
        new JdbcTemplate(raw1).execute("create table if not exists " + AUTO_TABLE
            + " (id bigint not null auto_increment primary key, name varchar(64), value int) engine=InnoDB");
        context = new AnnotationConfigApplicationContext(Config.class);
    }

    @AfterClass
    public static void stop() {
        // Null if start failed before the context was created.
        if (context != null) {
            context.close();
        }
        raw1.close();
        raw2.close();
    }

    @Before
    public void resetRows() {
        // Goes through the raw pools, so the reset is not part of any global transaction.
        for (JdbcTemplate db : raws()) {
            // Row 1 is deleted too, so the inserts of row 1 in changeRows never collide with an
            // earlier run.
            db.update("delete from " + TABLE + " where id in (1, 2, 3)");
            db.update("insert into " + TABLE + " (id, name, value) values (2, 'old', 100), (3, 'old', 100)");
        }
    }

    @Test
    public void rollbackRestoresRowsAndDropsUndoLog() throws Exception {
        RowService service = context.getBean(RowService.class);
        try {
            service.changeRows(true);
            fail("the exception of the method must reach the caller");
        } catch (IllegalStateException expected) {
            assertEquals("refused", expected.getMessage());
        }
        String xid = service.getLastXid();
        assertEquals(TxcCoordinator.ROLLBACKED, StandInCoordinator.get().getOutcome(xid));
        for (JdbcTemplate db : raws()) {
            // Row 1 inserted, row 2 updated and row 3 deleted must all be reversed on both
            // databases.
            assertEquals(0, db.queryForInt("select count(*) from " + TABLE + " where id = 1"));
            assertEquals(100, db.queryForInt("select value from " + TABLE + " where id = 2"));
            assertEquals(100, db.queryForInt("select value from " + TABLE + " where id = 3"));
        }
        // Checked at once, without awaitUndoLogDropped, unlike the commit tests.
        assertEquals(0, undoLogCount(xid));
    }

    @Test
    public void rollbackRestoresRowsOfReusedStatementAndUncommittedAutoCommitSwitch() throws Exception {
        RowService service = context.getBean(RowService.class);
        try {
            service.changeRowsThroughOneConnection();
            fail("the exception of the method must reach the caller");
        } catch (IllegalStateException expected) {
            assertEquals("refused", expected.getMessage());
        }
        assertEquals(TxcCoordinator.ROLLBACKED, StandInCoordinator.get().getOutcome(service.getLastXid()));
        // raws()[0] is db1 (txc_sample1), the only database this method writes.
        assertEquals(100, raws()[0].queryForInt("select value from " + TABLE + " where id = 2"));
        assertEquals(100, raws()[0].queryForInt("select value from " + TABLE + " where id = 3"));
    }

    @Test
    public void rollbackDropsRowsWithGeneratedKeys() throws Exception {
        RowService service = context.getBean(RowService.class);
        try {
            service.insertRowsWithoutKeys();
            fail("the exception of the method must reach the caller");
        } catch (IllegalStateException expected) {
            assertEquals("refused", expected.getMessage());
        }
        assertEquals(TxcCoordinator.ROLLBACKED, StandInCoordinator.get().getOutcome(service.getLastXid()));
        // Expects the whole table empty; this holds only because nothing commits rows into
        // AUTO_TABLE, which resetRows does not clear.
        assertEquals(0, raws()[0].queryForInt("select count(*) from " + AUTO_TABLE));
    }

    @Test
    public void commitKeepsRowsAndDropsUndoLog() throws Exception {
        RowService service = context.getBean(RowService.class);
        // while the transaction is open: one undo log per statement on db1, one for all on db2
        assertEquals(4, service.changeRows(false));
        String xid = service.getLastXid();
        assertEquals(TxcCoordinator.COMMITTED, StandInCoordinator.get().getOutcome(xid));
        // Committed state on both databases: row 1 present, row 2 at 200, row 3 gone.
        for (JdbcTemplate db : raws()) {
            assertEquals(1, db.queryForInt("select count(*) from " + TABLE + " where id = 1"));
            assertEquals(200, db.queryForInt("select value from " + TABLE + " where id = 2"));
            assertEquals(0, db.queryForInt("select count(*) from " + TABLE + " where id = 3"));
        }
        assertEquals(0, awaitUndoLogDropped(xid));
    }

    @Test
    public void rowLockedByLiveTransactionIsRefused() throws Exception {
        final RowService service = context.getBean(RowService.class);
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // A one-element array lets the anonymous thread hand its failure back to the test thread.
        final Throwable[] holderFailure = new Throwable[1];
        Thread holder = new Thread() {
            @Override
            public void run() {
                try {
                    service.holdRow(held, release);
                } catch (Throwable e) {
                    holderFailure[0] = e;
                }
            }
        };
        holder.start();
        try {
            // Waits until holdRow has updated row 2 before trying the conflicting update.
            assertTrue(held.await(30, TimeUnit.SECONDS));
            try {
                service.updateRow();
                fail("row 2 is locked by the live transaction");
            } catch (RuntimeException expected) {
                assertNotNull(expected.getMessage());
            }
            // The refused updateRow's global transaction ends rolled back.
            assertEquals(TxcCoordinator.ROLLBACKED, StandInCoordinator.get().getOutcome(service.getLastXid()));
        } finally {
            // Released in finally so the holder never sits out its full 30 s when an assertion
            // above fails.
            release.countDown();
            holder.join();
        }
        // Checked only after join, once the holder thread has finished writing holderFailure.
        assertEquals(null, holderFailure[0]);
        assertEquals(TxcCoordinator.COMMITTED, StandInCoordinator.get().getOutcome(service.getHeldXid()));
        // 300 is holdRow's value; updateRow's 400 never landed.
        assertEquals(300, raws()[0].queryForInt("select value from " + TABLE + " where id = 2"));
        assertEquals(0, awaitUndoLogDropped(service.getHeldXid()));
    }

    /**
     * The undo logs of a committed branch are dropped by the resource manager's commit task, which
     * runs every second: waits for it (at most 30 s) and returns the rows left.
     */
    private static int awaitUndoLogDropped(String xid) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // Polls every 100 ms until the count reaches zero or the 30 s deadline passes.
        while (undoLogCount(xid) > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Counted once more after the loop, so a timeout returns the rows still left and the
        // caller's assertEquals(0, ...) shows that number.
        return undoLogCount(xid);
    }

    private static int undoLogCount(String xid) {
        int count = 0;
        for (JdbcTemplate db : raws()) {
            // Summed over both databases, so one xid's undo logs on db1 and db2 add up to a single
            // number.
            count += db.queryForInt("select count(*) from txc_undo_log where xid = ?", xid);
        }
        return count;
    }

    private static JdbcTemplate[] raws() {
        // Index 0 is txc_sample1 (db1) and index 1 is txc_sample2 (db2).
        return new JdbcTemplate[] {new JdbcTemplate(raw1), new JdbcTemplate(raw2)};
    }

    private static DruidDataSource pool(String database) {
        DruidDataSource pool = new DruidDataSource();
        pool.setDriverClassName("org.mariadb.jdbc.Driver");
        pool.setUrl(URL + database);
        pool.setUsername("txc");
        pool.setPassword("txc");
        pool.setDbType("mysql");
        return pool;
    }
}
