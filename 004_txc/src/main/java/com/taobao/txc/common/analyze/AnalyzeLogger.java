/*
 * Provides one process-wide analysis logger that writes formatted records to a size-rolled log
 * file and passes transaction ids on to an index builder. getInstance creates the instance lazily
 * with double-checked locking, and the constructor opens the appender and creates the index.
 * Logging is skipped when the analyze setting in configuration is off, and begin relies on the
 * index doing the same check.
 */
package com.taobao.txc.common.analyze;

import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;
import com.taobao.txc.common.config.TxcConfigHolder;

import java.util.concurrent.atomic.AtomicLong;

public class AnalyzeLogger {
    private Logger alogger;
    private AnalyzeLoggerIndex analyzeLoggerIndex = null;
    /**
     * Per-thread timestamp of the previous getLastCost call, so each thread measures its own
     * intervals.
     */
    private ThreadLocal<Long> threadLocal = new ThreadLocal<Long>();
    /**
     * Shared across threads; the first getNextSequence call returns 1.
     */
    private AtomicLong seq = new AtomicLong(0);

    private static AnalyzeLogger analyzeLogger;

    public static AnalyzeLogger getInstance() {
        if (analyzeLogger == null) {
            synchronized (AnalyzeLogger.class) {
                if (analyzeLogger == null) {
                    analyzeLogger = new AnalyzeLogger();
                }
            }
        }
        return analyzeLogger;
    }

    private AnalyzeLogger() {
        init();
    }

    private void init() {
        alogger = LoggerFactory.getLogger("txc-analyze");
        alogger.activateAppenderWithSizeRolling("txc", "txc.analyze.log", "utf-8", "100mb", 100);
        analyzeLoggerIndex = new AnalyzeLoggerIndex();
    }

    public boolean isEnabled() {
        return TxcConfigHolder.getInstance().isAnalyzeEnabled();
    }

    public void info(String context, String format, Object... args) {
        if (!isEnabled()) {
            return;
        }
        alogger.info(context, format, args);
    }

    public void begin(String xid) {
        analyzeLoggerIndex.begin(xid);
    }

    /**
     * 返回当前线程距上次调用经过的毫秒数，首次调用返回 0
     *
     * @return long
     */
    public long getLastCost() {
        Long lastTime = threadLocal.get();
        if (lastTime == null) {
            threadLocal.set(new Long(System.currentTimeMillis()));
            return 0;
        }
        long now = System.currentTimeMillis();
        // For example, a previous call at 1000 ms and a current time of 1250 ms give 250, and 1250
        // becomes the new baseline.
        long cost = now - lastTime;
        threadLocal.set(new Long(now));
        return cost;
    }

    public long getNextSequence() {
        return seq.incrementAndGet();
    }
}
