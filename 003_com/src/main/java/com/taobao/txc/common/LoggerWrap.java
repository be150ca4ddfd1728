/*
 * Fronts up to two loggers for the txc code: the main logger and, only with file output, a
 * separate error logger. Every message to the main logger carries a caller location taken from the
 * stack, skipping frames of this class. Warnings, errors and alarms also go to the error logger as
 * a LogContext string, errors only in server run mode. configure must run before any logging call,
 * since both slots are null until then. registerLevelListener lets configuration change the main
 * logger's level later.
 */
package com.taobao.txc.common;

import com.taobao.middleware.logger.Level;
import com.taobao.middleware.logger.LoggerFactory;
import com.taobao.txc.common.logging.LogFacade;
import com.taobao.txc.common.config.DiamondConfig;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.util.support.LogContext;

import org.apache.commons.lang.StringUtils;

public class LoggerWrap {

    /**
     * Index 0 is the main logger, index 1 the error logger; index 1 stays null after console
     * configuration, which the warn, error and alarm methods check.
     */
    public com.taobao.middleware.logger.Logger[] loggers;

    private String ownClassName;

    public LoggerWrap() {
        this.loggers = new com.taobao.middleware.logger.Logger[2];
        this.ownClassName = this.getClass().getName();
    }

    private String callerLocation() {
        StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
        for (int i = 0; i < stackTraceElements.length; i++) {
            String className = stackTraceElements[i].getClassName();
            if (className.equals(ownClassName)) {
                continue;
            }
            // Keeps the part after the last dot, so a nested class shows as Outer$Inner.
            String shortClzName = className.split("\\.")[className.split("\\.").length - 1];
            String method = stackTraceElements[i].getMethodName();
            int line = stackTraceElements[i].getLineNumber();
            return String.format("%s:%s:%d", shortClzName, method, line);
        }
        return "";
    }

    public void configure(boolean fileAppender, String appName) {
        if (fileAppender) {
            // File mode writes the main log to "txc.<appName>.log" and the error log to
            // "txc_error.log", both with size rolling.
            this.loggers[0] = LoggerFactory.getLogger("txc");
            this.loggers[0].activateAppenderWithSizeRolling("txc", "txc." + appName + ".log", "utf-8", "512MB", 20);
            this.loggers[1] = LoggerFactory.getLogger("txc_error");
            this.loggers[1].activateAppenderWithSizeRolling("txc", "txc_error.log", "utf-8", "512MB", 20);
        } else {
            this.loggers[0] = LoggerFactory.getLogger("txc");
            this.loggers[0].activateConsoleAppender("System.out", "utf-8");
        }
        // Additivity off keeps events out of parent loggers' appenders.
        this.loggers[0].setAdditivity(false);
        if (this.loggers[1] != null) {
            this.loggers[1].setAdditivity(false);
        }

        // Starting levels are INFO for the main logger and WARN for the error logger.
        this.loggers[0].setLevel(Level.INFO);
        if (this.loggers[1] != null) {
            this.loggers[1].setLevel(Level.WARN);
        }
    }

    public void registerLevelListener() {
        // Call after configure, as the handler writes to loggers[0].
        DiamondConfig.getInstance().addLogLevelListener(new LogLevelChangeHandler(this));
    }

    public void debug(String msg) {
        this.loggers[0].debug(callerLocation(), msg);
    }

    public void debug(String format, Object... objs) {
        this.loggers[0].debug(callerLocation(), format, objs);
    }

    public void info(String msg) {
        this.loggers[0].info(callerLocation(), msg);
    }

    public void info(String format, Object... objs) {
        this.loggers[0].info(callerLocation(), format, objs);
    }

    /**
     * The main log gets the plain message; the error log gets the context with level WARN. err
     * replaces the context's errorCode only when non-empty, so a code already set on a passed-in
     * context survives a null err. A passed-in context is mutated.
     */
    public void warnWithContext(LogContext context, String err, String msg) {
        this.loggers[0].warn(callerLocation(), msg);
        if (this.loggers[1] != null) {
            if (context == null) {
                context = new LogContext();
            }
            context.level = "WARN";
            // The overloads that delegate here are frames of this class too, so both locations
            // name the same outside caller.
            context.location = callerLocation();
            context.message = msg;
            if (!StringUtils.isEmpty(err)) {
                context.errorCode = err;
            }
            this.loggers[1].warn(context.toLogString());
        }
    }

    public void warnWithContextFormat(LogContext context, String err, String format, Object... objs) {
        this.warnWithContext(context, err, String.format(format, objs));
    }

    public void warn(String msg) {
        this.warnWithContext(null, null, msg);
    }

    public void warn(String err, String msg) {
        this.warnWithContext(null, err, msg);
    }

    public void warn(String format, Object... objs) {
        this.warnWithContextFormat(null, null, format, objs);
    }

    public void errorWithContext(LogContext context, String err, String msg, Throwable t) {
        this.loggers[0].error(callerLocation(), err, msg, t);
        // Errors reach the error log only when the run mode is SERVER; the main log always
        // receives them with err and throwable.
        if (this.loggers[1] != null && ServerEnvironment.runMode.equals(RunMode.SERVER)) {
            if (context == null) {
                context = new LogContext();
            }
            context.level = "ERROR";
            context.message = msg;
            context.location = callerLocation();
            context.throwable = t;
            if (!StringUtils.isEmpty(err)) {
                context.errorCode = err;
            }
            this.loggers[1].error("", context.toLogString());
        }
    }

    public void errorFromCode(TxcErrCode errorCode, Throwable t) {
        this.errorWithContext(null, errorCode.errCode, errorCode.errMessage, t);
    }

    public void error(String errorCode, String msg) {
        this.errorWithContext(null, errorCode, msg, null);
    }

    public void errorWithCause(String errorCode, String msg, Throwable throwable) {
        this.errorWithContext(null, errorCode, msg, throwable);
    }

    public void errorFormat(String errorCode, String fmt, Object... objects) {
        this.errorWithContextFormat(null, errorCode, fmt, objects);
    }

    public void errorWithContextFormat(LogContext context, String err, String format, Object... objs) {
        this.errorWithContext(context, err, String.format(format, objs), null);
    }

    public void errorWithCodeAndCause(String msg, TxcErrCode errorCode, Throwable throwable) {
        // Message joins three parts with colons, e.g. msg "load", errMessage "E", errDetail "D"
        // gives "load:E:D".
        this.errorWithContext(null, errorCode.errCode, String.format("%s:%s:%s", msg, errorCode.errMessage, errorCode.errDetail), throwable);
    }

    /**
     * The main log gets the message prefixed "<<ALARM>> " at warn level; the error log gets the
     * unprefixed message with level ALARM.
     */
    public void alarmWithContext(LogContext context, String err, String msg) {
        String alarmMsg = String.format("<<ALARM>> %s", msg);
        this.loggers[0].warn(callerLocation(), alarmMsg);
        if (this.loggers[1] != null) {
            if (context == null) {
                context = new LogContext();
            }
            context.level = "ALARM";
            context.message = msg;
            context.location = callerLocation();
            if (!StringUtils.isEmpty(err)) {
                context.errorCode = err;
            }
            this.loggers[1].warn(context.toLogString());
        }
    }

    public void alarm(String msg) {
        this.alarmWithContext(null, null, msg);
    }

    public void logToDelegate(String format, Object... objs) {
        // Bypasses both loggers and hands the message to the log facade.
        LogFacade.getInstance().log(format, objs);
    }

    public boolean isEnabled() {
        // Reports the analyze flag from configuration, not any logger level.
        return DiamondConfig.getInstance().isAnalyzeEnabled();
    }

    /**
     * Checks the main logger only, the same as isDebugLogEnabled.
     */
    public boolean isDebugEnabled2() {
        return this.loggers[0].isDebugEnabled();
    }

    public boolean isDebugLogEnabled() {
        return this.loggers[0].isDebugEnabled();
    }

}
