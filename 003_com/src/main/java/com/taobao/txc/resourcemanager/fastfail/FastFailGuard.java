/*
 * Keeps a per-application fast-fail mark so that transaction begin and branch register requests
 * can be refused locally once the server has answered that begins are too frequent. Callers check
 * a request first with checkRequestBegin or checkBeginMessage. On a failed call they pass the
 * error to recordRequestFailure or recordBeginFailure, which set the mark when the error text
 * carries the too-frequent phrase. All paths share the static recentFailures map, keyed by
 * resolveKey.
 */
package com.taobao.txc.resourcemanager.fastfail;

import com.taobao.middleware.logger.Logger;
import com.taobao.txc.rpc.impl.RpcClient;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BaseMessage;
import com.taobao.txc.common.message.BeginMessage;
import com.taobao.txc.common.message.RegisterMessage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * 服务端返回开启事务过于频繁时，按应用缓存该错误，之后的开启请求直接快速失败
 */
public class FastFailGuard {
    static final Logger logger = LoggerInit.loggerLimitation;
    /**
     * Only the presence of a key matters; the Boolean value is never read. It is static, so every
     * caller shares the same marks.
     */
    static ConcurrentHashMap<String, Boolean> recentFailures = new ConcurrentHashMap<String, Boolean>();
    private static FastFailGuard instance = null;

    private FastFailGuard() {
    }

    /**
     * The guard starts its cleanup schedule before it is published, and creation happens under the
     * class lock, so the schedule is started once for the single instance.
     */
    public static FastFailGuard getInstance() {
        if (instance == null) {
            synchronized (FastFailGuard.class) {
                if (instance == null) {
                    FastFailGuard guard = new FastFailGuard();
                    guard.scheduleCleanup();
                    instance = guard;
                }
            }
        }
        return instance;
    }

    public void scheduleCleanup() {
        // Each call creates a new one-thread pool, and the task runs immediately and then every
        // 100 ms.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(new FastFailCleanupTask(this), 0L, 100L, TimeUnit.MILLISECONDS);
    }

    /**
     * A BeginMessage always uses the vgroup. A RegisterMessage uses it only when the RpcClient
     * instance exists and no TxcException is raised. Any other message is logged. A null or empty
     * result becomes "NULL", so all such requests share one mark.
     */
    private String resolveKey(BaseMessage msg) {
        String appkey = null;
        if (msg instanceof BeginMessage) {
            appkey = RpcClient.getVgroup();
        } else if (msg instanceof RegisterMessage) {
            try {
                if (RpcClient.getInstance() != null) {
                    appkey = RpcClient.getVgroup();
                }
            } catch (TxcException e) {
                // 取不到应用标识时使用 "NULL"
            }
        } else {
            logger.warn(msg.toString(), "unknown message error");
        }

        if (StringUtils.isEmpty(appkey)) {
            appkey = "NULL";
        }
        return appkey;
    }

    public void checkRequestBegin(RegisterMessage request) {
        String appkey = resolveKey(request);
        // Any mark for the key refuses the request, and the thrown text contains the same phrase
        // that the record methods look for.
        if (recentFailures.get(appkey) != null) {
            logger.info(request.toString(), String.format("%s fast failed", appkey));
            throw new TxcException("begin txc too frequently");
        }
    }

    public void recordRequestFailure(RegisterMessage request, Throwable e) {
        if (e instanceof TxcException) {
            TxcException ex = (TxcException) e;
            // Only a TxcException whose message contains the phrase sets the mark. The original
            // exception is rethrown either way, and any other Throwable is wrapped in a
            // TxcException.
            if (ex.getMessage() != null && StringUtils
                    .indexOf(ex.getMessage(), "begin txc too frequently") != -1) {
                String appkey = resolveKey(request);
                recentFailures.put(appkey, true);
            }
            throw ex;
        }
        throw new TxcException(e);
    }

    public void checkBeginMessage(BeginMessage begin) {
        String appkey = resolveKey(begin);
        if (recentFailures.get(appkey) != null) {
            logger.info(begin.toString(), String.format("%s fast failed", appkey));
            throw new TxcException("begin txc too frequently");
        }
    }

    public void recordBeginFailure(BeginMessage begin, Throwable e) {
        if (e instanceof TxcException) {
            TxcException ex = (TxcException) e;
            if (ex.getMessage() != null && StringUtils
                    .indexOf(ex.getMessage(), "begin txc too frequently") != -1) {
                String appkey = resolveKey(begin);
                recentFailures.put(appkey, true);
                // Every failure with a non-null message also records an alarm for the vgroup. The
                // too-frequent case passes 1 as the third argument, and other messages pass 10.
                ConfigManager.getInstance().recordAlarm(
                        RpcClient.getVgroup(),
                        ex.getMessage(), 1, RpcClient.getHttpSecurity());
            } else if (ex.getMessage() != null) {
                ConfigManager.getInstance().recordAlarm(
                        RpcClient.getVgroup(),
                        ex.getMessage(), 10, RpcClient.getHttpSecurity());
            }
            throw ex;
        }
        if (e.getMessage() != null) {
            ConfigManager.getInstance().recordAlarm(
                    RpcClient.getVgroup(),
                    e.getMessage(), 10, RpcClient.getHttpSecurity());
        }
        throw new TxcException(e);
    }
}
