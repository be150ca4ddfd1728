package com.taobao.txc.resourcemanager.throttle;

import com.taobao.middleware.logger.Logger;
import com.taobao.txc.rpc.impl.RpcClient;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BeginMessage;
import com.taobao.txc.common.message.RegisterMessage;
import com.taobao.txc.common.message.TxcMessage;
import com.taobao.txc.common.config.ConfigManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class FastFailGuard {

    // ~ static fields/initializers


    final static Logger logger = LoggerInit.loggerLimitation;

    /**
     * Holds resource ids that are currently fast-failing; only the key's presence is checked.
     * FastFailCleanupTask, which gets this guard, is scheduled to run every 100 ms.
     */
    static ConcurrentHashMap<String, Boolean> fastFailCache = new ConcurrentHashMap<String, Boolean>();

    private static final String BEGIN_TXC_TOO_FREQUENTLY = "begin txc too frequently";

    private static FastFailGuard instance = null;

    private FastFailGuard(){}

    /**
     * Double-checked lazy init. The field is not volatile, so the only ordering guarantee comes
     * from the synchronized block. The cleanup task is started before instance is published, so it
     * runs exactly once per guard created here.
     */
    public static  FastFailGuard getInstance() {
        if(instance == null){
            synchronized (FastFailGuard.class) {
                if(instance == null){
                    FastFailGuard guard = new FastFailGuard();
                    guard.startCleanup();
                    instance = guard;
                }
            }
        }
        return instance;
    }

    public void  startCleanup() {
        // Single-thread scheduler that is never shut down here. It runs for the life of the
        // process.
        final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

        // Starts at once with no initial delay, then repeats every 100 ms.
        scheduler.scheduleAtFixedRate(new FastFailCleanupTask(this), 0, 100, TimeUnit.MILLISECONDS);

    }

    /**
     * resolve begin txc resource id
     * @param message message
     * @return resource id
     */
    private String resolveKey(TxcMessage message) {

        String resourceId = null;

        if (message instanceof BeginMessage) {
            // No TxcException catch here, unlike the RegisterMessage branch. A failure here
            // propagates to checkFastFail and recordFailure.
            resourceId = RpcClient.getVgroup();
        } else if (message instanceof RegisterMessage) {

            try {
                if (RpcClient.getInstance() != null) {
                    resourceId = RpcClient.getVgroup();
                }
            } catch (TxcException e) {
                // falls back to the default key below
            }

        } else {
            logger.warn(message.toString(), "unknown message error");
        }

        // null and "" both map to "NULL".
        return StringUtils.isEmpty(resourceId) ? "NULL" : resourceId;
    }

    /**
     * check whether begin txc msg fast fail or not
     *
     * @param beginMessage message about to be sent
     */
    public void checkFastFail(RegisterMessage beginMessage) {
        String resourceId = resolveKey(beginMessage);

        // Throws the same text that recordFailure looks for. A fast-fail raised here and fed back
        // to recordFailure therefore re-marks the key.
        if (fastFailCache.get(resourceId) != null) {
            logger.info(beginMessage.toString(), String.format("%s fast failed", resourceId));
            throw new TxcException(BEGIN_TXC_TOO_FREQUENTLY);
        }

    }

    /**
     * Always throws. A TxcException is rethrown unchanged, and any other Throwable is wrapped in a
     * new TxcException.
     */
    public void recordFailure(RegisterMessage beginMessage, Throwable e) {
        if (e instanceof TxcException) {
            TxcException t = (TxcException) e;
            // Matches by substring of the message, so any TxcException whose text contains "begin
            // txc too frequently" marks the key.
            if (t.getMessage() != null && StringUtils.indexOf(t.getMessage(), BEGIN_TXC_TOO_FREQUENTLY) != -1) {
                String resourceId = resolveKey(beginMessage);
                fastFailCache.put(resourceId, true);
            }
            throw t;

        } else {
            throw new TxcException(e);
        }


    }
    /**
     * check whether begin txc msg fast fail or not
     *
     * @param beginMessage message about to be sent
     */
    public void checkFastFail(BeginMessage beginMessage) {
        String resourceId = resolveKey(beginMessage);

        if (fastFailCache.get(resourceId) != null) {
            logger.info(beginMessage.toString(), String.format("%s fast failed", resourceId));
            throw new TxcException(BEGIN_TXC_TOO_FREQUENTLY);
        }
    }


    /**
     * Always throws, like the RegisterMessage overload, but also records an alarm. The
     * throttling message is recorded with weight 1 and other messages with 10; errors with a null
     * message get no alarm.
     */
    public void recordFailure(BeginMessage beginMessage, Throwable e) {
        if (e instanceof TxcException) {
            TxcException t = (TxcException) e;

            if (t.getMessage() != null && StringUtils.indexOf(t.getMessage(), BEGIN_TXC_TOO_FREQUENTLY) != -1) {
                String resourceId = resolveKey(beginMessage);
                fastFailCache.put(resourceId, true);
                ConfigManager.getInstance().recordAlarm(RpcClient.getVgroup(), t.getMessage(), 1, RpcClient.getHttpSecurity());
            } else if(t.getMessage() != null){
                ConfigManager.getInstance().recordAlarm(RpcClient.getVgroup(), t.getMessage(), 10, RpcClient.getHttpSecurity());
            }
            throw t;
        } else {
            // Non-TxcException errors never mark the key, whatever their message.
            if(e.getMessage() != null)
                ConfigManager.getInstance().recordAlarm(RpcClient.getVgroup(), e.getMessage(), 10, RpcClient.getHttpSecurity());
            throw new TxcException(e);
        }
    }
}
