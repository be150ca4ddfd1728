package com.taobao.txc.common;

import com.taobao.txc.common.config.DiamondConfig;
import com.taobao.txc.common.config.RuleConsumer;

/**
 * Applies log level rules pushed through DiamondConfig.
 */
class LogLevelChangeHandler implements RuleConsumer {
    final LoggerWrap wrapper;

    LogLevelChangeHandler(LoggerWrap wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onRulesChanged(String rule) {
        // Written before the change, at the current level.
        this.wrapper.warn(String.format("log level set to: %s", rule));
        com.taobao.middleware.logger.Level logLevel = DiamondConfig.parseLogLevel(rule);
        // The error logger keeps its WARN level.
        this.wrapper.loggers[0].setLevel(logLevel);
        if (LoggerInit.delegateLogger != null) {
            LoggerInit.delegateLogger.setLevel(logLevel);
        }
    }
}
