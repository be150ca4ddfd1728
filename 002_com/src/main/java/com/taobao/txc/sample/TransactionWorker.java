/*
 * A thread that runs one worker's share of the load: 100 inserts and then 100 updates over its own
 * id block, then counts down the shared latch.
 */
package com.taobao.txc.sample;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.jdbc.core.JdbcTemplate;

final class TransactionWorker extends Thread {

    final int index;
    final StandardModeClient2 client;
    final JdbcTemplate firstTemplate;
    final JdbcTemplate secondTemplate;
    final CountDownLatch latch;

    TransactionWorker(int i, StandardModeClient2 client, JdbcTemplate jdbcTemplate, JdbcTemplate jdbcTemplate0, CountDownLatch latch) {
        super();
        this.index = i;
        this.client = client;
        this.firstTemplate = jdbcTemplate;
        this.secondTemplate = jdbcTemplate0;
        this.latch = latch;
    }

    @Override
    public void run() {
        // Gives each worker its own block: index 3 uses ids 13000 to 13099. Blocks start 1000
        // apart and each uses 100 ids, so they never overlap.
        AtomicLong a = new AtomicLong(index * 1000 + 10000);

        System.out.println(Calendar.getInstance().getTime());

        for (int i = 0; i < 100; i++) {
            try {
                // A failed call is only printed, so the loop continues with the next id.
                client.insert(a, firstTemplate, secondTemplate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Resets the counter so the updates visit the same ids that were just inserted.
        a.set(index * 1000 + 10000);
        for (int i = 0; i < 100; i++) {
            try {
                client.update(a, firstTemplate, secondTemplate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        latch.countDown();
        System.out.println(Calendar.getInstance().getTime());
    }

}
