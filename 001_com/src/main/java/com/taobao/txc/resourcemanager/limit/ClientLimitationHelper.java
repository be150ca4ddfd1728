package com.taobao.txc.resourcemanager.limit;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.TxcMessage;
import com.taobao.txc.rpc.impl.RpcClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Client side of the server's limitation of requests that open work on it (global begin, branch
 * register). When the server refuses one with "begin txc too frequently", the vgroup is marked,
 * and until the next cleanup (every 100 ms) further requests of that vgroup fail at once without
 * reaching the server. Failures are also passed on as alarms (TxcConfigHolder.sendAlertWithDelay).
 * The same guard as FastFailGuard of the other versions (resourcemanager.fastfail / .throttle).
 */
public class ClientLimitationHelper {
    private static final LoggerWrap logger = LoggerInit.logger;

    private static final String BEGIN_TXC_TOO_FREQUENTLY = "begin txc too frequently";

    /**
     * Volatile so the double-checked read in getInstance never sees a helper whose fields are not
     * yet written.
     */
    private static volatile ClientLimitationHelper instance = null;

    /**
     * Vgroups that currently fail fast; only the presence of a key is checked.
     */
    private final ConcurrentHashMap<String, Boolean> fastFailCache = new ConcurrentHashMap<String, Boolean>();

    private ClientLimitationHelper() {
    }

    /**
     * The cleanup is scheduled before the instance is published, so every caller gets a guard whose
     * marks expire.
     */
    public static ClientLimitationHelper getInstance() {
        if (instance == null) {
            synchronized (ClientLimitationHelper.class) {
                if (instance == null) {
                    ClientLimitationHelper helper = new ClientLimitationHelper();
                    helper.startCleanup();
                    instance = helper;
                }
            }
        }
        return instance;
    }

    private void startCleanup() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "txc-limitation-cleanup");
                // Daemon, so the cleanup thread never keeps the JVM from exiting.
                t.setDaemon(true);
                return t;
            }
        });
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // All vgroups are cleared at once, so a mark lasts anywhere from 0 to 100 ms,
                // depending on when in the period it was set.
                fastFailCache.clear();
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    private static String resolveKey() {
        String vgroup = RpcClient.getVgroup();
        // A null or empty vgroup maps to "NULL" because ConcurrentHashMap refuses null keys; all
        // such clients share one mark.
        return StringUtils.isEmpty(vgroup) ? "NULL" : vgroup;
    }

    /**
     * Called before the request is sent: throws while the vgroup is limited.
     */
    public void handleMessage(TxcMessage msg) {
        String key = resolveKey();
        if (fastFailCache.get(key) != null) {
            LoggerInit.loggerLimitation.info(String.valueOf(msg), String.format("%s fast failed", key));
            throw new TxcException(BEGIN_TXC_TOO_FREQUENTLY);
        }
    }

    /**
     * Called when the request failed. Always throws: a TxcException is rethrown as it is (keeping
     * its result code), anything else nested in one. A limitation refusal marks the vgroup and
     * counts as a warning alarm; any other failure with a message as a critical one.
     */
    public void handleException(TxcMessage msg, Throwable th) throws TxcException {
        String text = th.getMessage();
        // Matched as a substring, so the refusal is caught even when the server wraps the phrase
        // in more text.
        if (text != null && text.indexOf(BEGIN_TXC_TOO_FREQUENTLY) != -1) {
            String key = resolveKey();
            fastFailCache.put(key, Boolean.TRUE);
            LoggerInit.loggerLimitation.warn(String.valueOf(msg), String.format("%s limited: %s", key, text));
            // The alarm gets the raw vgroup, which may be null, not the "NULL" cache key.
            TxcConfigHolder.getInstance().sendAlertWithDelay(RpcClient.getVgroup(), text,
                    TxcConfigHolder.WARNING_SCORE, null);
        } else if (text != null) {
            logger.warn(String.format("%s failed: %s", msg, text));
            TxcConfigHolder.getInstance().sendAlertWithDelay(RpcClient.getVgroup(), text,
                    TxcConfigHolder.CRITICAL_ALARM_SCORE, null);
        }
        // A failure without a message marks nothing and raises no alarm, but is still rethrown.
        if (th instanceof TxcException) {
            throw (TxcException) th;
        }
        throw TxcException.nestedException(th);
    }
}
