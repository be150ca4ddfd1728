/*
 * Runs a concurrent consistency test of a transaction annotation over two JDBC data sources. main
 * loads a Spring context, clears the tables and starts 20 threads. Each thread drives insert,
 * update and then delete over its own block of 100 ids, and some calls throw on purpose between or
 * after the writes to the two sources. Each thread's AtomicLong is the only state the three
 * methods share: every call takes one id from it and advances it by one. After all threads finish
 * and a three-minute wait, main compares the ids left on each source and the persons score sums.
 */
package com.taobao.txc.sample;

import com.taobao.txc.client.aop.annotation.TxcTransaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A client test program to do auto test with standard mode.
 * This program will do insert, update, delete on 2 databases.
 * When the execution finished, it will do check automatically to check data is right or not.
 *
 */
public class StandardModeClient2 {

    /**
     * Writes the same id with value 100 to students on the first source and to `order` on the
     * second. The throw comes after both writes, so the check in main expects each id to end up in
     * both tables or in neither.
     */
    @TxcTransaction(timeout=180000)
    public void insert(AtomicLong id, JdbcTemplate jdbcTemplate1, JdbcTemplate jdbcTemplate2) {
        long nextId = id.getAndIncrement();
        jdbcTemplate1.update("insert into students (id,name,value) values (?,'abc', 100)", new Object[] {nextId});
        jdbcTemplate2.update("insert into `order` (id,name,value) values (?,'abc', 100)", new Object[] {nextId});
        // The test uses the counter after getAndIncrement, so it is nextId + 1. Example: thread 0
        // covers ids 10000 to 10099, and nextId 10097 throws because 10098 = 99 * 102.
        if (id.longValue() % 99 == 0) {
            throw new RuntimeException("ccccccccc");
        }
    }

    /**
     * Uses raw connections with manual commits instead of JdbcTemplate, so each source commits its
     * own local work before the method ends. The annotation's transaction must undo these commits
     * when the method throws.
     */
    @TxcTransaction(timeout=180000)
    public void update(AtomicLong id, JdbcTemplate jdbcTemplate1, JdbcTemplate jdbcTemplate2) throws SQLException {
        long nextId = id.getAndIncrement();
        Connection con1=null, con2=null;
        Statement st1=null, st2=null;
        try{
            con1 = jdbcTemplate1.getDataSource().getConnection();
            con1.setAutoCommit(false);
            st1 = con1.createStatement();
            st1.execute("update students set value=200 where id=" + nextId);
            // Adds 1 to two persons rows per source, nextId % 1000 and (nextId + 1) % 1000. These
            // always differ, so a successful call raises each source's score sum by exactly 2.
            st1.execute("update persons set score=score+1 where id=" + nextId % 1000 + " or id=" + (nextId + 1) % 1000);
            con1.commit();
            con1.setAutoCommit(true);
            // 246 is a multiple of 123, so ids that hit this test throw here. Only students and
            // persons on the first source have been committed at that point. Example: nextId 10085
            // gives 10086 = 246 * 41.
            if (id.longValue() % 246 == 0) {
                throw new RuntimeException("aaaaaaaaaaaaa");
            }
            con2 = jdbcTemplate2.getDataSource().getConnection();
            con2.setAutoCommit(false);
            st2 = con2.createStatement();
            st2.execute("update `order` set `value`=300 where `id`=" + nextId);
            st2.execute("update persons set score=score+1 where id=" + nextId % 1000 + " or id=" + (nextId + 1) % 1000);
            con2.commit();
            con2.setAutoCommit(true);
        } finally {
            if(st1!=null)st1.close();
            if(con1!=null)con1.close();
            if(st2!=null)st2.close();
            if(con2!=null)con2.close();
        }
        // Throws after both sources have committed. Example: nextId 10208 gives 10209 = 123 * 83,
        // which is not a multiple of 246, so the call reaches this line.
        if (id.longValue() % 123 == 0) {
            throw new RuntimeException("bbbbbb");
        }
    }

    @TxcTransaction(timeout=180000)
    public void delete(AtomicLong id, final JdbcTemplate jdbcTemplate1, final JdbcTemplate jdbcTemplate2) {
        long nextId = id.getAndIncrement();
        // The value > 100 condition limits the delete to rows that update set to 200. Rows still
        // at 100 stay, and main counts them separately.
        jdbcTemplate1.update("delete from students where value > 100 and id=" + nextId);
        if (id.longValue() % 112 == 0) {
            throw new RuntimeException("eeeee");
        }
        jdbcTemplate2.update("delete from `order` where `value` > 100 and `id`=" + nextId);
        if (id.longValue() % 111 == 0) {
            throw new RuntimeException("fffff");
        }
    }


    public static void main(String[] args) {
        String configFile = "standard-mode-client-context.xml";
        // With "-c" as the first argument, the other Spring XML file is loaded. Either file must
        // define the beans clientTest2, jdbcTemplate1 and jdbcTemplate2.
        if(args.length>0 && args[0].compareTo("-c")==0){
            configFile = "standard-mode-client-cobar-context.xml";
            System.out.println("cobar mode...\n\n");
        }else{
            System.out.println("tddl mode... \n\n");
        }

        @SuppressWarnings("resource")
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(configFile);
        final int threadCount = 20;
        final CountDownLatch countDownLatch = new CountDownLatch(threadCount);
        final StandardModeClient2 clienttest = (StandardModeClient2) context.getBean("clientTest2");
        final JdbcTemplate jdbcTemplate1 = (JdbcTemplate) context.getBean("jdbcTemplate1");
        final JdbcTemplate jdbcTemplate2 = (JdbcTemplate) context.getBean("jdbcTemplate2");
        // Clears both tables and resets every persons score to 0. The sums checked at the end then
        // count only this run's updates.
        jdbcTemplate1.execute("truncate  students");
        jdbcTemplate1.execute("truncate  students_0001");
        jdbcTemplate1.execute("truncate  students_0002");
        jdbcTemplate2.execute("delete from  `order`");
        jdbcTemplate1.execute("update persons set score=0");
        jdbcTemplate2.execute("update persons set score=0");
        for(int i=0;i<threadCount;i++){
            final int threadId = i;
            Thread thread = new Thread(){
                @Override
                public void run() {
                    // Thread n starts at 10000 + 100 * n, so the 20 threads use the disjoint
                    // ranges 10000 to 11999. Each method call consumes one id.
                    AtomicLong id = new AtomicLong(threadId*100+10000);
                    System.out.println(Calendar.getInstance().getTime());
                    for(int i=0;i<50;i++){
                        try{
                            clienttest.insert(id, jdbcTemplate1, jdbcTemplate2);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    // This second loop of 50 inserts does the same work as the first, bringing the
                    // total to 100 inserts. That count matches the 100 updates and 100 deletes
                    // that follow.
                    for(int i=50;i<100;i++){
                        try{
                            clienttest.insert(id, jdbcTemplate1, jdbcTemplate2);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Resets the cursor so that update and delete visit the same ids that insert
                    // wrote.
                    id.set(threadId*100+10000);
                    for(int i=0;i<100;i++){
                        try{
                            clienttest.update(id, jdbcTemplate1, jdbcTemplate2);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    id.set(threadId*100+10000);
                    for(int i=0;i<100;i++){
                        try{
                            clienttest.delete(id, jdbcTemplate1, jdbcTemplate2);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Counts down only after all three phases. Each call's exception is caught and
                    // printed, so a failing call does not stop the thread.
                    countDownLatch.countDown();
                    System.out.println(Calendar.getInstance().getTime());
                }
            };
            thread.start();
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("at mode txc finish -----------------");
        System.out.println("wait for 3 minute  ------------------");
        try {
            // The sleep equals the 180000 ms timeout on the annotated methods. This gives pending
            // rollbacks time to finish before the check.
            Thread.sleep(180000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("checking result --------------------");
        List<Object> l1 = new ArrayList<Object>();
        List<Object> l2 = new ArrayList<Object>();
        //校验distribute 到2张表上的数据是不是都成功了，或者都失败了
        List<Map<String, Object>> ids1 = jdbcTemplate1.queryForList("select id from students where value>100 order by id");
        List<Map<String, Object>> ids2 = jdbcTemplate2.queryForList("select id from `order` where value>100 order by id");
        // Each row map holds only the id column. Ids are compared as strings from toString, not as
        // driver-specific number types.
        for(Map<String, Object> m:ids1){
            for(Object o:m.values()){
                l1.add(o.toString());
            }
        }
        for(Map<String, Object> m:ids2){
            for(Object o:m.values()){
                l2.add(o.toString());
            }
        }
        System.out.println("id list on datasource1 which delete is rollbacked,size:"+l1.size()+", value :"+ l1);
        System.out.println("id list on datasource2 which delete is rollbacked,size:"+l2.size()+", value :"+ l2);
        // Passes only when both sources hold the same id set. If both sides have extras, the
        // else-if prints only the extras on the first source.
        if(l1.size()==l2.size()&&l1.containsAll(l2)&&l2.containsAll(l1)){
            System.out.println("the result is good.");
        }else{
            if(!l2.containsAll(l1)){
                l1.removeAll(l2);
                System.out.println("l1 has extra data:"+l1);
            }else if(!l1.containsAll(l2)){
                l2.removeAll(l1);
                System.out.println("l2 has extra data:"+l2);
            }
            System.out.println("the result is wrong. please check.");
        }

        // Ids still at value 100 were inserted, but their update did not survive. These sets must
        // also match across the two sources.
        List<Map<String, Object>> ids3 = jdbcTemplate1.queryForList("select id from students where value=100 order by id");
        List<Map<String, Object>> ids4 = jdbcTemplate2.queryForList("select id from `order` where value=100 order by id");
        l1.clear();
        l2.clear();
        for(Map<String, Object> m:ids3){
            for(Object o:m.values()){
                l1.add(o.toString());
            }
        }
        for(Map<String, Object> m:ids4){
            for(Object o:m.values()){
                l2.add(o.toString());
            }
        }
        System.out.println("id list on datasource1 which keep old value,size:"+l1.size()+", value :"+ l1);
        System.out.println("id list on datasource2 which keep old value,size:"+l2.size()+", value :"+ l2);
        if(l1.size()==l2.size()&&l1.containsAll(l2)&&l2.containsAll(l1)){
            System.out.println("the result is good.");
        }else{
            if(!l2.containsAll(l1)){
                l1.removeAll(l2);
                System.out.println("l1 has extra data:"+l1);
            }else if(!l1.containsAll(l2)){
                l2.removeAll(l1);
                System.out.println("l2 has extra data:"+l2);
            }
            System.out.println("the result is wrong. please check.");
        }

        //检查update 的数值情况。
        int total1 = jdbcTemplate1.queryForInt("select sum(score) from persons");
        int total2 = jdbcTemplate2.queryForInt("select sum(score) from persons");
        // A full run makes threadCount * 100 updates of +2 each, so 20 threads give 4000. Halving
        // the shortfall gives the number of updates missing on each source.
        System.out.println("failed transacion number:"+ ((threadCount*200-total1)/2) +","+((threadCount*200-total2)/2));
        context.close();
        System.exit(0);
    }

}
