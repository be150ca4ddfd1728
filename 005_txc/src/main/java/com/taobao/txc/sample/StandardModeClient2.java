/*
 * Runs a concurrency check of writes that span two databases. main loads a Spring context, clears
 * the tables and starts 20 ClientWorker threads, each with its own id counter. The workers call
 * insert, update and delete on this bean. Each of those methods writes through both JdbcTemplates
 * and throws at chosen counter values, some after only one source is written and some after both.
 * After the latch is released and a three-minute wait, main checks which ids hold each value on
 * the two sources and derives a failure count from the persons score sums.
 */
package com.taobao.txc.sample;

import com.taobao.txc.client.aop.annotation.TxcTransaction;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class StandardModeClient2 {

/**
 * it will insert  two records, one on each data source
 */
    @TxcTransaction(timeout = 3 * 60 * 1000)
    public void insert(AtomicLong al,JdbcTemplate js1,JdbcTemplate js2)
    {
    	// getAndIncrement returns the current id and moves the counter on, so the check below sees
    	// id + 1. For id 10097 the counter reads 10098, which is 99 times 102, so the throw comes
    	// after both inserts.
    	long id = al.getAndIncrement();
      js1.update("insert into students (id,name,value) values (?,'abc', 100)", new Object[] { id });
      js2.update("insert into `order` (id,name,value) values (?,'abc', 100)", new Object[] { id });
      if(al.longValue() % 99 == 0)
    	  throw new RuntimeException("ccccccccc");
    }
 

    /**
     * SneakyThrows lets the SQLException from the JDBC calls leave the method without a throws
     * clause.
     */
    @SneakyThrows
    @TxcTransaction(timeout = 3 * 60 * 1000)
    public void update(AtomicLong al,JdbcTemplate js1,JdbcTemplate js2)
    {
    	long id = al.getAndIncrement();
      
      Connection conn1 = null;
      Connection conn2 = null;
      Statement ps1 = null;
      Statement ps2 = null;

      try {
        // Works on raw connections from each DataSource rather than through JdbcTemplate, and
        // commits the first source before the second is opened.
        conn1 = js1.getDataSource().getConnection();
        conn1.setAutoCommit(false);
        ps1 = conn1.createStatement();

        ps1.execute("update students set value=200 where id=" + id);
        // Raises score on two persons rows chosen by id modulo 1000; id 10085 touches rows 85 and
        // 86.
        ps1.execute("update persons set score=score+1 where id=" + id % 1000 +
          " or id=" +  (id + 1)% 1000);

        conn1.commit();
        // Autocommit is switched back on before the connection is closed.
        conn1.setAutoCommit(true);
        // This throw comes after the first source has committed and before the second is touched.
        // For id 10085 the counter is 10086, which is 41 times 246. Every multiple of 246 is also
        // a multiple of 123, so for these ids the later check is never reached.
        if(al.longValue() % 246 == 0)
      	  throw new RuntimeException("aaaaaaaaaaaaa");
        
        conn2 = js2.getDataSource().getConnection();
        conn2.setAutoCommit(false);
        ps2 = conn2.createStatement();

        ps2.execute("update `order` set `value`=300 where `id`=" + id);
        ps2.execute("update persons set score=score+1 where id=" + id % 1000 +
          " or id=" + (id + 1)% 1000);

        conn2.commit();
        conn2.setAutoCommit(true);
      } finally {
        // The null checks cover an exception thrown before a statement or connection was obtained.
        // For example, the early throw leaves ps2 and conn2 null.
        if (ps1 != null) {
          ps1.close();
        }

        if (conn1 != null) {
          conn1.close();
        }

        if (ps2 != null) {
          ps2.close();
        }

        if (conn2 != null) {
          conn2.close();
        }
      }
      
      // Throws after both sources have committed; for id 10208 the counter is 10209, which is 83
      // times 123.
      if(al.longValue() % 123 == 0)
    	  throw new RuntimeException("bbbbbb");
    }
    
    @TxcTransaction(timeout = 3 * 60 * 1000)
    public void delete(AtomicLong al,JdbcTemplate js1,JdbcTemplate js2)
    {
    	long id = al.getAndIncrement();
      // Only rows that update raised above the inserted 100 can be deleted, so ids whose update
      // did not land stay in place.
      js1.update("delete from students where value > 100 and id=" + id );
      // This throw follows only the students delete: id 10079 gives counter 10080, 90 times 112.
      // The second throw follows both deletes and fires for id 10100, counter 10101, 91 times 111.
      if(al.longValue() % 112 == 0)
    	  throw new RuntimeException("eeeee");
      js2.update("delete from `order` where `value` > 100 and `id`=" + id);
      if(al.longValue() % 111 == 0)
    	  throw new RuntimeException("fffff");
    }


    public static void main(String[] args) {
    	String file = "standard-mode-client-context.xml";
        // A first argument of -c selects the cobar context file; any other argument, or none,
        // keeps the default file.
        if(args.length > 0 && args[0].compareTo("-c")== 0)
        {
	file = "standard-mode-client-cobar-context.xml";
        	System.out.println("cobar mode...\n\n");
        }
        else
            System.out.println("tddl mode... \n\n");
        	
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(file);
        final int threadNum = 20;
        final CountDownLatch latch = new CountDownLatch(threadNum);
        StandardModeClient2 client = (StandardModeClient2) context.getBean("clientTest2");
        JdbcTemplate js1 = (JdbcTemplate) context.getBean("jdbcTemplate1");
        JdbcTemplate js2 = (JdbcTemplate) context.getBean("jdbcTemplate2");

        // Clears both sources and zeroes the persons scores so the checks below see only this
        // run's writes.
        js1.execute("truncate  students");        
        js1.execute("truncate  students_0001");
        js1.execute("truncate  students_0002");
        js2.execute("delete from  `order`");

        js1.execute("update persons set score=0");
        js2.execute("update persons set score=0");

        for (int i = 0; i < threadNum; i++) {
            // Each worker gets its own block of 100 ids starting at 10000 + 100 × index, so the 20
            // workers never share ids.
            new ClientWorker(i, client, js1, js2, latch).start();
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("at mode txc finish -----------------");
        
        System.out.println("wait for 3 minute  ------------------");
        try {
            // The wait is the same 3*60*1000 ms as the timeout set on the annotated methods.
            Thread.sleep(3*60*1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        System.out.println("checking result --------------------");

    	{        //  校验
        List<String> lr1 = new ArrayList<String>();
        List<String> lr2 = new ArrayList<String>();
        // Rows above 100 were updated and not deleted on that source. Both sources must list the
        // same ids.
        List<Map<String, Object>> ret1 =   js1.queryForList("select id from students where value>100 order by id");
        List<Map<String, Object>> ret2 =   js2.queryForList("select id from `order` where value>100 order by id");
        
        Iterator<Map<String, Object>> iter0 = ret1.iterator();
        while(iter0.hasNext())
        {
            Map<String, Object> rm  = iter0.next();
            // The query selects only id, so each row map adds one string.
            Collection<Object> cs = rm.values();
            Iterator<Object> it = cs.iterator();
            while(it.hasNext())
            	lr1.add(it.next().toString());
        }
                
        Iterator<Map<String, Object>> iter1 = ret2.iterator();
        while(iter1.hasNext())
        {
            Map<String, Object> rm  = iter1.next();
            Collection<Object> cs = rm.values();
            Iterator<Object> it = cs.iterator();
            while(it.hasNext())
            	lr2.add(it.next().toString());
        }                

        System.out.println("id list on datasource1 which delete is rollbacked,size:" + lr1.size() + ", value :" + lr1);
        System.out.println("id list on datasource2 which delete is rollbacked,size:" + lr2.size() + ", value :" + lr2);

    	// The wrong message prints for every mismatch, because only the inner if belongs to the
    	// else. A size difference with mutual containment, which only duplicates could cause,
    	// prints no extra list. removeAll changes the lists, which are not read again.
    	if(lr1.size() != lr2.size() || ! lr1.containsAll(lr2) || !lr2.containsAll(lr1))
    	{
    		if( !lr2.containsAll(lr1))
    		{
    			lr1.removeAll(lr2);
    			System.out.println("l1 has extra data:" + lr1);
    		}
    		else
    			if(!lr1.containsAll(lr2))
    			{
	    			lr2.removeAll(lr1);
	    			System.out.println("l2 has extra data:" + lr2);    				
    			}
    			System.out.println("the result is wrong. please check.");
    	}
    	else
    	{
			System.out.println("the result is good.");    		    		
    	}
    	}
    	
    	{
        List<String> lr1 = new ArrayList<String>();
        List<String> lr2 = new ArrayList<String>();
        // Rows still at the inserted 100 were never updated on that source.
        List<Map<String, Object>> ret1 =   js1.queryForList("select id from students where value=100 order by id");
        List<Map<String, Object>> ret2 =   js2.queryForList("select id from `order` where value=100 order by id");
        
        lr1.clear();
        lr2.clear();
        Iterator<Map<String, Object>> iter0 = ret1.iterator();
        while(iter0.hasNext())
        {
            Map<String, Object> rm  = iter0.next();
            Collection<Object> cs = rm.values();
            Iterator<Object> it = cs.iterator();
            while(it.hasNext())
            	lr1.add(it.next().toString());
        }
                
        Iterator<Map<String, Object>> iter1 = ret2.iterator();
        while(iter1.hasNext())
        {
            Map<String, Object> rm  = iter1.next();
            Collection<Object> cs = rm.values();
            Iterator<Object> it = cs.iterator();
            while(it.hasNext())
            	lr2.add(it.next().toString());
        }                

        System.out.println("id list on datasource1 which keep old value,size:" + lr1.size() + ", value :" + lr1);
        System.out.println("id list on datasource2 which keep old value,size:" + lr2.size() + ", value :" + lr2);

    	if(lr1.size() != lr2.size() || ! lr1.containsAll(lr2) || !lr2.containsAll(lr1))
    	{
    		if( !lr2.containsAll(lr1))
    		{
    			lr1.removeAll(lr2);
    			System.out.println("l1 has extra data:" + lr1);
    		}
    		else
    			if(!lr1.containsAll(lr2))
    			{
	    			lr2.removeAll(lr1);
	    			System.out.println("l2 has extra data:" + lr2);    				
    			}
    			System.out.println("the result is wrong. please check.");
    	}
    	else
    	{
			System.out.println("the result is good.");    		    		
    	}
    	}
        
        int id1 = js1.queryForInt("select sum(score) from persons");
        int id2 = js2.queryForInt("select sum(score) from persons");

        // With 20 threads making 100 updates each, 2 × 100 × 20 = 4000 is the score sum when every
        // update raised two rows. Half the shortfall counts the missing updates; for example, a
        // sum of 3990 gives 5.
        System.out.println("failed transacion number:" + (2 * 100 * threadNum - id1) / 2 + "," + (2 * 100 * threadNum - id2) / 2);        
        
        context.close();
        // exit ends the JVM even if non-daemon threads are still running.
        System.exit(0);
      }

	}
