/*
 * Sets up process-wide logging once, when the class is first loaded. A static block creates four
 * named loggers and the shared LoggerWrap, and sets each at INFO writing to its own file. Records
 * are not passed up to parent loggers. The process id is the text before the first '@' of the JVM
 * runtime name, and it goes into the names of the main log file and the stat file, so processes
 * sharing a log directory keep separate files.
 */
package com.taobao.txc.common;

import com.taobao.middleware.logger.Level;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

import java.lang.management.ManagementFactory;

/**
 * 日志初始化
 *
 */
public class LoggerInit {

    /**
     * Shared wrapper for general logging; it has no appenders until the static block below calls
     * Init with file output.
     */
    public static LoggerWrap logger = new LoggerWrap();

    public static Logger loggerStat;

    /**
     * 事务执行数量
     */
    public static Logger loggerTrxCount;

    /**
     * 记录含有不支持SQL语句的事务。
     */
    public static Logger loggerUnsupportSQL;

    public static Logger loggerLimitation;

    static {
        loggerStat = LoggerFactory.getLogger("txc_stat");
        loggerTrxCount = LoggerFactory.getLogger("txc_count");
        loggerUnsupportSQL = LoggerFactory.getLogger("txc_unsupport_sql");
        loggerLimitation = LoggerFactory.getLogger("txc_limitation");
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        // Init runs before the four loggers are configured, so the main and error logs exist even
        // though the named loggers are still being set up.
        logger.Init(true, pid);
        loggerStat.setLevel(Level.INFO);
        loggerStat.activateAppender("txc", "txc_stat." + pid + ".log", "utf-8");
        loggerStat.setAdditivity(false); //just print to txc_stat.<pid>.log

        loggerTrxCount.setLevel(Level.INFO);
        loggerTrxCount.activateAppender("txc", "txc_count.log", "utf-8");
        loggerTrxCount.setAdditivity(false); //just print to txc_count.log

        loggerUnsupportSQL.setLevel(Level.INFO);
        loggerUnsupportSQL.activateAppender("txc", "txc_unsupport_sql.log", "utf-8");
        loggerUnsupportSQL.setAdditivity(false);

        loggerLimitation.setLevel(Level.INFO);
        loggerLimitation.activateAppender("txc", "txc_limitation.log", "utf-8");
        loggerLimitation.setAdditivity(false);

    }
}
