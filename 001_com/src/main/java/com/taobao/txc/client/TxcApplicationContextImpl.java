/*
 * Holds the client's degraded flag and drives recovery from degradation. Config callbacks set up
 * by init add or remove the auto-degrade and cluster-switch listeners each time their rules
 * change. setTxcDegraded(true) switches txc off through TxcClientContext and starts a daemon
 * thread that runs a trial begin and rollback at a fixed delay, publishing each run of consecutive
 * successes. setTxcDegraded(false) switches txc back on and cancels that loop. The flag, the
 * future and the counter are shared between caller threads and the check thread.
 */
package com.taobao.txc.client;

import com.taobao.txc.client.api.TxcApplicationContext;
import com.taobao.txc.client.api.TxcTransactionManager;
import com.taobao.txc.client.event.TxcTransactionBeginCheckSuccessEvent;
import com.taobao.txc.client.event.support.AutoDegradeHandler;
import com.taobao.txc.client.event.support.ClusterSwitch;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.IConfigCallback;
import com.taobao.txc.common.config.TxcConfigHolder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The client's application context. init follows the rules txc.degrade.enable and
 * txc.cluster.switch.enable and registers AutoDegradeHandler and ClusterSwitch as system listeners
 * while they are "true". While degraded, txc is disabled for the application (TxcClientContext)
 * and a trial begin and rollback runs every CHECK_INTERVAL_SECONDS; each success in a row is
 * published as a TxcTransactionBeginCheckSuccessEvent, which lets AutoDegradeHandler upgrade again.
 */
public class TxcApplicationContextImpl implements TxcApplicationContext {
    private static final LoggerWrap logger = LoggerInit.logger;

    private static final int CHECK_INTERVAL_SECONDS = 5;

    private final TxcTransactionManager txcTransactionManager;

    /**
     * Volatile so isTxcDegraded can read it without taking the lock that setTxcDegraded holds
     * while writing.
     */
    private volatile boolean txcDegraded = false;

    /**
     * Consecutive successful trials; for example success, success, failure, success publishes
     * counts 1, 2, then 1.
     */
    private int continuousCheckSuccess = 0;

    /**
     * Handle of the trial loop; set when degrading, cancelled and nulled when upgrading.
     */
    private ScheduledFuture<?> checkFuture;

    /**
     * A single daemon thread, so trials never overlap and the thread does not keep the JVM alive.
     */
    private final ScheduledExecutorService checkExecutor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "txcDegradeCheck");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public TxcApplicationContextImpl(TxcTransactionManager txcTransactionManager) {
        this.txcTransactionManager = txcTransactionManager;
    }

    public void init() {
        TxcConfigHolder.getInstance().getEnableDegrade(new IConfigCallback() {
            @Override
            public void callback(String content) {
                logger.info("txc.degrade.enable: " + content);
                // Boolean.parseBoolean is case-insensitive and gives false for null, so a removed
                // rule counts as disabled and " TRUE " counts as enabled.
                if (Boolean.parseBoolean(content == null ? null : content.trim())) {
                    TxcClientContext.addSystemTxcClientEventListener(AutoDegradeHandler.get());
                } else if (TxcClientContext.anyTxcClientEventListener()) {
                    TxcClientContext.removeSystemTxcClientEventListener(AutoDegradeHandler.get());
                    // Turning degrade off also leaves any current degraded state, which re-enables
                    // txc and stops the trial loop.
                    setTxcDegraded(false);
                }
            }
        });
        TxcConfigHolder.getInstance().getEnableClusterSwitch(new IConfigCallback() {
            @Override
            public void callback(String content) {
                logger.info("txc.cluster.switch.enable: " + content);
                if (Boolean.parseBoolean(content == null ? null : content.trim())) {
                    TxcClientContext.addSystemTxcClientEventListener(ClusterSwitch.get());
                } else if (TxcClientContext.anyTxcClientEventListener()) {
                    TxcClientContext.removeSystemTxcClientEventListener(ClusterSwitch.get());
                }
            }
        });
    }

    @Override
    public boolean isTxcDegraded() {
        return txcDegraded;
    }

    @Override
    public synchronized void setTxcDegraded(boolean degraded) {
        // Returning early on an unchanged value keeps a repeated degrade from scheduling a second
        // trial loop.
        if (this.txcDegraded == degraded) {
            return;
        }
        this.txcDegraded = degraded;
        TxcClientContext.setTxcDisabled(degraded);
        if (degraded) {
            continuousCheckSuccess = 0;
            // The first trial runs 5 s after degrading, and each later one 5 s after the previous
            // one ends.
            checkFuture = checkExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    checkBegin();
                }
            }, CHECK_INTERVAL_SECONDS, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
        } else if (checkFuture != null) {
            // cancel(false) lets a trial already running finish rather than interrupting it.
            checkFuture.cancel(false);
            checkFuture = null;
        }
    }

    private void checkBegin() {
        try {
            // A success needs both the begin, with a 60000 ms timeout, and the rollback to return
            // without throwing.
            txcTransactionManager.begin(60000L, null, "txc.degrade.check");
            txcTransactionManager.rollback();
            continuousCheckSuccess++;
        } catch (Throwable th) {
            logger.info("txc degrade check failed: " + th.getMessage());
            continuousCheckSuccess = 0;
            return;
        }
        TxcClientContext.publishEvent(new TxcTransactionBeginCheckSuccessEvent(this, continuousCheckSuccess));
    }
}
