/*
 * Runs one worker's share of the test. It makes 100 insert calls, then 100 update calls, then 100
 * delete calls on the shared StandardModeClient2, all over the same block of ids, and then counts
 * down the latch that main waits on. The AtomicLong is local to the thread, and each client method
 * starts by advancing it by one. That is why the resets before the update and delete phases replay
 * the ids that insert used.
 */
package com.taobao.txc.sample;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.jdbc.core.JdbcTemplate;

final class ClientWorker extends Thread {
    final int index;
    final StandardModeClient2 client;
    final JdbcTemplate primaryTemplate;
    final JdbcTemplate secondaryTemplate;
    final CountDownLatch latch;

    ClientWorker(int index, StandardModeClient2 client, JdbcTemplate js1, JdbcTemplate js2, CountDownLatch latch) {
        this.index = index;
        this.client = client;
        this.primaryTemplate = js1;
        this.secondaryTemplate = js2;
        this.latch = latch;
    }

    @Override
    public void run() {
        // Index 3 starts at 10300, so its 100 calls cover 10300 to 10399; blocks of 100 keep the
        // workers' ids apart.
        AtomicLong id = new AtomicLong(10000 + index * 100);
        System.out.println(Calendar.getInstance().getTime());
        for (int i = 0; i < 50; i++) {
            try {
                // Exceptions, including the ones the client throws on purpose, are printed and the
                // loop goes on, so each phase makes all of its calls.
                client.insert(id, primaryTemplate, secondaryTemplate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // These two loops of 50 together make one insert phase of 100 calls.
        for (int i = 50; i < 100; i++) {
            try {
                client.insert(id, primaryTemplate, secondaryTemplate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // reset id
        id.set(10000 + index * 100);
        for (int i = 0; i < 100; i++) {
            try {
                client.update(id, primaryTemplate, secondaryTemplate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // reset id
        id.set(10000 + index * 100);
        for (int i = 0; i < 100; i++) {
            try {
                client.delete(id, primaryTemplate, secondaryTemplate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is reached only after all three phases, so main's await returns once every worker
        // has finished.
        latch.countDown();
        System.out.println(Calendar.getInstance().getTime());
    }
}
