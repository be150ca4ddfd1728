/*
 * Runs a load test that writes the same students rows into two databases through methods marked
 * @TxcTransaction, then checks that both databases agree. main loads a Spring context, takes the
 * client bean and two JdbcTemplates from it, and empties both tables. It then starts 50
 * TransactionWorker threads that share the client and templates, and waits on a latch for all of
 * them. After a one-minute pause it compares the id sets and the unchanged value=100 rows on the
 * two sides.
 */
package com.taobao.txc.sample;

import com.taobao.txc.client.aop.annotation.TxcTransaction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 分别对两个数据库里的表进行操作
 */
public class StandardModeClient2 {

    /**
     * Takes the next id from the caller's counter and inserts an identical row into both
     * databases. The counter moves on before any write, so a failed call still uses up that id.
     */
    @TxcTransaction(timeout = 180000)
    public void insert(AtomicLong al, JdbcTemplate jdbcTemplate1, JdbcTemplate jdbcTemplate2) {
        long a = al.getAndIncrement();
        jdbcTemplate1.update("insert into students (id,name,value) values (?,'abc', 100)", a);
        jdbcTemplate2.update("insert into students (id,name,value) values (?,'abc', 100)", a);
    }

    @TxcTransaction(timeout = 180000)
    public void update(AtomicLong al, JdbcTemplate jdbcTemplate1, JdbcTemplate jdbcTemplate2) {
        // getAndIncrement returns a but leaves the counter at a+1, so the checks below test a+1
        // rather than the updated id.
        long a = al.getAndIncrement();
        jdbcTemplate1.update("update students set value=200 where id=" + a);
        // Example: with the counter at 10079, a is 10079 and al becomes 10080, and 10080 % 180 ==
        // 0. The throw then comes after the first database set value 200 but before the second was
        // touched.
        if (al.longValue() % 180 == 0) {
            throw new RuntimeException("aaaaaaaaaaaaa");
        }
        jdbcTemplate2.update("update students set value=300 where id=" + a);
        // Reached when a+1 is a multiple of 90 but not of 180, after both updates have run.
        if (al.longValue() % 90 == 0) {
            throw new RuntimeException("bbbbbb");
        }
    }

    @TxcTransaction(timeout = 180000)
    public void delete(AtomicLong al, JdbcTemplate jdbcTemplate1, JdbcTemplate jdbcTemplate2) {
        long a = al.getAndIncrement();
        jdbcTemplate1.update("delete from students where id=" + a);
        jdbcTemplate2.update("delete from students where id=" + a);
    }

    public static void main(String[] args) {
        String xmlFile = "standard-mode-client-context.xml";

        // Only an exact "-c" first argument selects the cobar context; no argument or any other
        // value uses the default file.
        if (args.length > 0 && args[0].compareTo("-c") == 0) {
            xmlFile = "standard-mode-client-cobar-context.xml";
            System.out.println("cobar mode...\n\n");
        } else
            System.out.println("tddl mode... \n\n");

        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(xmlFile);
        int threadCount = 50;
        final CountDownLatch latch = new CountDownLatch(threadCount);

        StandardModeClient2 client = (StandardModeClient2) ctx.getBean("clientTest2");
        JdbcTemplate jdbcTemplate1 = (JdbcTemplate) ctx.getBean("jdbcTemplate1");
        JdbcTemplate jdbcTemplate2 = (JdbcTemplate) ctx.getBean("jdbcTemplate2");

        // Empties both tables so the final comparison sees only rows from this run.
        jdbcTemplate1.execute("truncate  students");
        jdbcTemplate2.execute("truncate  students");

        for (int i = 0; i < threadCount; i++) {
            new TransactionWorker(i, client, jdbcTemplate1, jdbcTemplate2, latch).start();
        }
        try {
            // Released only after each of the 50 workers has finished both its insert and update
            // loops.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("at mode txc finish -----------------");
        System.out.println("wait for 1 minute  ------------------");
        try {
            Thread.sleep(60000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        System.out.println("checking result --------------------");
        List<Map<String, Object>> l1 = jdbcTemplate1.queryForList("select id from students");
        List<Map<String, Object>> l2 = jdbcTemplate2.queryForList("select id from students");
        System.out.println("id list on datasource1 :" + l1.size());
        System.out.println("id list on datasource2 :" + l2.size());
        // Each row is a map keyed by the id column, so equal sizes plus containsAll in both
        // directions means the same id set on each side.
        if (l1.size() != l2.size() || !l2.containsAll(l1) || !l1.containsAll(l2)) {
            System.out.println("the result is wrong. please check.");
        }
        // Rows still at value 100 are those whose update did not take effect. The counts match
        // only if each update that failed between its two writes left neither side changed.
        List<Map<String, Object>> ll1 = jdbcTemplate1.queryForList("select id from students where value=100");
        List<Map<String, Object>> ll2 = jdbcTemplate2.queryForList("select id from students where value=100");
        System.out.println("id list on datasource1 which keep old value :" + ll1.size());
        System.out.println("id list on datasource2 which keep old value :" + ll2.size());
        if (ll1.size() != ll2.size() || !ll2.containsAll(ll1) || !ll1.containsAll(ll2)) {
            System.out.println("the result is wrong. please check.");
        } else {
            System.out.println("the result is good.");
        }
        System.exit(0);
    }
}
