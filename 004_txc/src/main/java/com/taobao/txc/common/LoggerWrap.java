/*
 * Wraps two loggers, a main log in slot 0 and an error log in slot 1, and tags records with the
 * calling class, method and line found by walking the stack. Init must run before any logging call
 * because every method reads slot 0; file output fills both slots, console output only slot 0, and
 * methods touching slot 1 check it for null. Warnings, errors and alarms go as text to the main
 * log and, when the error log exists, as ErrLogObj JSON to it. Errors reach the error log only
 * when the process role is SERVER.
 */
package com.taobao.txc.common;

import com.taobao.middleware.logger.Level;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.config.IConfigCallback;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.util.string.ErrLogObj;

import org.apache.commons.lang.StringUtils;

public class LoggerWrap {

    /**
     * Slot 0 is the main logger and slot 1 the error logger; slot 1 stays null after a console
     * Init.
     */
    public Logger[] loggers = new Logger[2];
    private String thisClassName = getClass().getName();

    private String getCaller() {
        StackTraceElement[] stElements = new Throwable().getStackTrace();

        // first stack frame outside this class is the caller
        for (int i = 0; i < stElements.length; i++) {
            String nameString = stElements[i].getClassName();
            if (!nameString.equals(thisClassName)) {
                String[] names = nameString.split("\\.");
                return String.format("%s:%s:%d", names[names.length - 1], stElements[i].getMethodName(),
                    stElements[i].getLineNumber());
            }
        }

        return "";
    }

    public void Init(boolean isfile, String pid) {
        if (isfile) {
            loggers[0] = LoggerFactory.getLogger("txc");
            loggers[0].activateAppenderWithSizeRolling("txc", "txc." + pid + ".log",
                "utf-8", "512MB", 20);

            loggers[1] = LoggerFactory.getLogger("txc_error");
            loggers[1].activateAppenderWithSizeRolling("txc", "txc_error.log",
                "utf-8", "512MB", 20);
        } else {
            loggers[0] = LoggerFactory.getLogger("txc");
            loggers[0].activateConsoleAppender("System.out", "utf-8");
        }

        // Without this, records would also reach parent loggers and could be written twice.
        loggers[0].setAdditivity(false);
        if (loggers[1] != null) {
            loggers[1].setAdditivity(false);
        }

        //设置默认的日志输出级别时INFO，然后可以有客户端动态通过server拉取。
        loggers[0].setLevel(Level.INFO);
        // The error log stays at WARN so that warn, alarm and error JSON records all pass it.
        if (loggers[1] != null) {
            loggers[1].setLevel(Level.WARN);
        }
    }

    /**
     * Each level string the config holder delivers is applied to the main logger and the
     * unsupported-SQL logger; the error logger keeps WARN.
     */
    public void getDynamicLogLevel() {

        TxcConfigHolder.getInstance().getLoggerLevelDynamic(new IConfigCallback() {
            @Override
            public void callback(String content) {

                // Logged before the change, so this record is filtered by the old level.
                LoggerWrap.this.warn(String.format("log level set to: %s", content));
                Level level = TxcConfigHolder.convertLoggerLevel(content);
                LoggerWrap.this.loggers[0].setLevel(level);
                if (LoggerInit.loggerUnsupportSQL != null) {
                    LoggerInit.loggerUnsupportSQL.setLevel(level);
                }
            }
        });
    }

    public void debug(String format) {
        loggers[0].debug(getCaller(), format);
    }

    public void debug(String format, Object... args) {
        loggers[0].debug(getCaller(), format, args);
    }

    public void info(String format) {
        loggers[0].info(getCaller(), format);
    }

    public void info(String format, Object... args) {
        loggers[0].info(getCaller(), format, args);
    }

    /**
     * The other warn overloads end here. A caller's ErrLogObj is filled in place, so its type,
     * caller and content are overwritten. errCode replaces its errorCode only when non-empty, so a
     * code already set on the object survives a null or empty errCode.
     */
    public void warn(ErrLogObj errObj, String errCode, String format) {
        loggers[0].warn(getCaller(), format);

        if (loggers[1] != null) {
            ErrLogObj errLogObj = errObj;
            if (null == errLogObj) {
                errLogObj = new ErrLogObj();
            }

            errLogObj.type = "WARN";
            errLogObj.caller = getCaller();
            errLogObj.content = format;

            if (!StringUtils.isEmpty(errCode)) {
                errLogObj.errorCode = errCode;
            }

            loggers[1].warn(errLogObj.toJsonStr());
        }
    }

    public void warn(ErrLogObj errObj, String errCode, String format, Object... args) {
        // String.format throws on a malformed pattern or missing arguments, before anything is
        // logged.
        warn(errObj, errCode, String.format(format, args));
    }

    public void warn(String format) {
        warn((ErrLogObj) null, null, format);
    }

    public void warn(String errCode, String format) {
        warn(null, errCode, format);
    }

    /**
     * Java prefers non-varargs overloads, so a call with exactly two String arguments goes to
     * warn(String, String) and its first argument is taken as the error code.
     */
    public void warn(String format, Object... args) {
        warn(null, null, format, args);
    }

    /**
     * The main log receives the error code and throwable directly. The JSON record also keeps the
     * throwable in trw.
     */
    public void error(ErrLogObj errObj, String errCode, String format, Throwable t) {
        loggers[0].error(getCaller(), errCode, format, t);

        if (loggers[1] != null && TxcConstants.role.equals(TxcRole.SERVER)) {
            ErrLogObj errLogObj = errObj;
            if (null == errLogObj) {
                errLogObj = new ErrLogObj();
            }

            errLogObj.type = "ERROR";
            errLogObj.content = format;
            errLogObj.caller = getCaller();
            errLogObj.trw = t;

            if (!StringUtils.isEmpty(errCode)) {
                errLogObj.errorCode = errCode;
            }
            //write content to log file directly instead of drop to screen...
            loggers[1].error("", errLogObj.toJsonStr());
        }
    }

    public void error(TxcErrCode ec, Throwable t) {
        error(null, ec.errCode, ec.errMessage, t);
    }

    public void error(String errCode, String format) {
        error((ErrLogObj) null, errCode, format, (Throwable) null);
    }

    public void error(String errCode, String format, Throwable t) {
        error(null, errCode, format, t);
    }

    public void error(String errCode, String format, Object... args) {
        // As with warn, two plain String arguments resolve to error(String, String) instead of
        // this overload.
        error((ErrLogObj) null, errCode, format, args);
    }

    public void error(ErrLogObj errObj, String errCode, String format, Object... args) {
        error(errObj, errCode, String.format(format, args), (Throwable) null);
    }

    public void error(String format, TxcErrCode ec, Throwable t) {
        // For example, format "commit" with message "m" and dispose "d" logs "commit:m:d".
        error(null, ec.errCode, String.format("%s:%s:%s", format, ec.errMessage, ec.errDispose), t);
    }

    /**
     * The main log gets the text with a "<<ALARM>>" prefix at WARN level. The JSON record keeps
     * the unprefixed text and, unlike error, is written whatever the process role.
     */
    public void alarm(ErrLogObj errObj, String errCode, String format) {

        String alarmInfo = String.format("<<ALARM>> %s", format);
        loggers[0].warn(getCaller(), alarmInfo);

        if (loggers[1] != null) {
            ErrLogObj errLogObj = errObj;
            if (null == errLogObj) {
                errLogObj = new ErrLogObj();
            }

            errLogObj.type = "ALARM";
            errLogObj.content = format;
            errLogObj.caller = getCaller();

            if (!StringUtils.isEmpty(errCode)) {
                errLogObj.errorCode = errCode;
            }

            loggers[1].warn(errLogObj.toJsonStr());
        }
    }

    public void alarm(String format) {
        alarm((ErrLogObj) null, null, format);
    }

    /**
     * An alarm that carries its error code, for events an operator should see (e.g. a cluster
     * switch).
     */
    public void monitor(String errCode, String format) {
        alarm((ErrLogObj) null, errCode, format);
    }

    /**
     * Goes straight to AnalyzeLogger, bypassing both wrapped loggers and the caller tag.
     */
    public void analyze(String formatName, String format, Object... args) {
        AnalyzeLogger.getInstance().info(formatName, format, args);
    }

    /**
     * Reads the config flag, not a logger level, so callers can skip building analyze arguments
     * when it is off.
     */
    public boolean isAnalyzeEnabled() {
        return TxcConfigHolder.getInstance().isAnalyzeEnabled();
    }

    /**
     * Reflects only the main logger's level, which getDynamicLogLevel can change at runtime.
     */
    public boolean isDebugEnabled() {
        return loggers[0].isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return loggers[0].isInfoEnabled();
    }
}
