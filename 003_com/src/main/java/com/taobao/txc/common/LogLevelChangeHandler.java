/*
 * Applies a log level rule pushed from configuration: it logs the change as a warning, converts
 * the rule to a level, and sets that level on the wrapper's main logger and on the unsupported-SQL
 * logger when one exists; the error logger at index 1 keeps its own level.
 */
package com.taobao.txc.common;

import com.taobao.txc.common.config.RuleConsumer;
import com.taobao.txc.common.config.TxcConfigHolder;

class LogLevelChangeHandler implements RuleConsumer {
    final LoggerWrap wrapper;

    LogLevelChangeHandler(LoggerWrap wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onRulesChanged(String rule) {
        this.wrapper.warn(String.format("log level set to: %s", rule));
        com.taobao.middleware.logger.Level logLevel = TxcConfigHolder.convertLoggerLevel(rule);
        this.wrapper.loggers[0].setLevel(logLevel);
        if (LoggerInit.loggerUnsupportSQL != null) {
            LoggerInit.loggerUnsupportSQL.setLevel(logLevel);
        }
    }
}
