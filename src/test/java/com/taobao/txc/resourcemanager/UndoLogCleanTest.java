/*
 * Uses a MariaDB database txc_sample2 on localhost and a Spring context holding a
 * TxcTransactionScaner and a TxcDataSource over a Druid pool. Before the class runs, it writes
 * txc.clean.days=3 into the vgroup's rules file and opens one connection through the
 * TxcDataSource. Before each test it inserts four undo-log rows, modified 30, 10 and 5 days ago
 * and now. One test calls cleanOldTxcLog with 0, null and 1 days and counts the surviving rows
 * after each call. The other raises USR2 and polls for up to 30 s for rows older than three days
 * to go.
 */
package com.taobao.txc.resourcemanager;

import com.alibaba.druid.pool.DruidDataSource;
import com.taobao.txc.client.StandInCoordinator;
import com.taobao.txc.client.aop.TxcTransactionScaner;
import com.taobao.txc.datasource.cobar.TxcDataSource;
import com.taobao.txc.resourcemanager.executor.TxcLogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

import sun.misc.Signal;

import static org.junit.Assert.assertEquals;

/**
 * Undo-log cleanup of the AT resource manager against MariaDB (txc_sample2 from sql/setup.sql):
 * rows whose gmt_modified is older than the configured age (rule txc.clean.days, 7 days when not
 * given) are deleted from the data source's txc_undo_log, newer rows stay. The manual clean (TxcLogManager.cleanOldTxcLog) and
 * the clean that the USR2 signal handler, registered when the client starts in AT mode, triggers.
 */
public class UndoLogCleanTest {
    /**
     * Ids FIRST_ID to FIRST_ID + 3 are the only rows the tests insert, count and delete, so other
     * rows in txc_undo_log are never touched.
     */
    private static final long FIRST_ID = 880000001L;
    /**
     * 86,400,000 ms per day, held as a long because 30 * DAY_MS is 2,592,000,000, which is more
     * than an int can hold.
     */
    private static final long DAY_MS = 24L * 3600 * 1000;

    private static DruidDataSource raw;
    private static AnnotationConfigApplicationContext context;
    private static JdbcTemplate plain;

    @Configuration
    public static class Config {
        @Bean
        public static TxcTransactionScaner txcTransactionScaner() {
            return new TxcTransactionScaner(StandInCoordinator.APP_NAME, StandInCoordinator.VGROUP, 1);
        }

        @Bean
        public TxcDataSource txcDataSource() {
            // Reads the static pool, so start must set raw before it creates the context.
            return new TxcDataSource(raw);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        StandInCoordinator.get();
        // the age the client's clean tasks use: rule txc.clean.days of the vgroup
        File rules = new File(System.getProperty("diamond.local.dir"), "TXC_GROUP/com.taobao.txc.rules."
                + StandInCoordinator.VGROUP);
        OutputStream out = new FileOutputStream(rules);
        try {
            // With rows 30, 10 and 5 days old and one from now, an age of 3 days leaves only the
            // newest row.
            out.write("txc.clean.days=3".getBytes("UTF-8"));
        } finally {
            out.close();
        }
        raw = new DruidDataSource();
        raw.setDriverClassName("org.mariadb.jdbc.Driver");
        raw.setUrl("jdbc:mariadb://127.0.0.1:3306/txc_sample2");
        raw.setUsername("txc");
        raw.setPassword("txc");
        raw.setDbType("mysql");
        plain = new JdbcTemplate(raw);
        context = new AnnotationConfigApplicationContext(Config.class);
        // the first connection registers the data source with the resource manager
        context.getBean(TxcDataSource.class).getConnection().close();
    }

    @AfterClass
    public static void stop() {
        if (context != null) {
            context.close();
        }
        // Rows are deleted after the context closes but before the pool closes, because the delete
        // goes through that pool.
        deleteTestRows();
        raw.close();
    }

    @Before
    public void insertRows() {
        // Clears leftovers first, so inserting the fixed ids cannot clash with rows from an
        // earlier run.
        deleteTestRows();
        long now = System.currentTimeMillis();
        // Ages 30, 10, 5 and 0 days: a 7-day clean keeps the last two rows, and a 3-day or 1-day
        // clean keeps only the newest.
        insert(FIRST_ID, new Timestamp(now - 30 * DAY_MS));
        insert(FIRST_ID + 1, new Timestamp(now - 10 * DAY_MS));
        insert(FIRST_ID + 2, new Timestamp(now - 5 * DAY_MS));
        insert(FIRST_ID + 3, new Timestamp(now));
    }

    @Test
    public void manualCleanDeletesOldRowsAndKeepsNewOnes() throws Exception {
        TxcLogManager logManager = new TxcLogManager();
        // zero days turns cleaning off
        logManager.cleanOldTxcLog(0);
        assertEquals(4, testRows());

        // no age given: 7 days
        logManager.cleanOldTxcLog(null);
        // Seven days removes the 30- and 10-day rows and keeps the 5-day row and the current one.
        assertEquals(0, testRows(FIRST_ID, FIRST_ID + 1));
        assertEquals(2, testRows(FIRST_ID + 2, FIRST_ID + 3));

        // With one day the 5-day row goes as well, so only the row stamped now remains.
        logManager.cleanOldTxcLog(1);
        assertEquals(1, testRows());
        assertEquals(1, testRows(FIRST_ID + 3, FIRST_ID + 3));
    }

    @Test
    public void usr2SignalTriggersCleanWithConfiguredAge() throws Exception {
        // Signal.raise sends USR2 to this JVM; Java signal handlers run on their own thread, so
        // the test polls the database instead of expecting an immediate result.
        Signal.raise(new Signal("USR2"));
        long deadline = System.currentTimeMillis() + 30000;
        // The 30-, 10- and 5-day rows are all older than the configured 3 days and must go, while
        // the fresh row must stay.
        while (testRows(FIRST_ID, FIRST_ID + 2) > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(0, testRows(FIRST_ID, FIRST_ID + 2));
        assertEquals(1, testRows(FIRST_ID + 3, FIRST_ID + 3));
    }

    private static void insert(long id, Timestamp modified) {
        // xid and branch_id come from the id, so each row is distinct; gmt_modified carries the
        // age the clean compares.
        plain.update("insert into txc_undo_log (id, xid, branch_id, rollback_info, gmt_create, gmt_modified, status,"
                + " server) values (?, ?, ?, ?, ?, ?, ?, ?)", id, "127.0.0.1:8091:" + id, id, new byte[] {0}, modified,
                modified, 0, "127.0.0.1:8091");
    }

    private static int testRows() {
        return testRows(FIRST_ID, FIRST_ID + 3);
    }

    private static int testRows(long from, long to) {
        // BETWEEN is inclusive at both ends, so testRows(id, id) counts a single row.
        return plain.queryForInt("select count(*) from txc_undo_log where id between ? and ?", from, to);
    }

    private static void deleteTestRows() {
        // Deletes only the four test ids, by the same inclusive range the counts use.
        plain.update("delete from txc_undo_log where id between ? and ?", FIRST_ID, FIRST_ID + 3);
    }
}
