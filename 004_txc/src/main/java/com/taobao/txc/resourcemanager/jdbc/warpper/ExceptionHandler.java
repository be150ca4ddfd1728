package com.taobao.txc.resourcemanager.jdbc.warpper;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.resourcemanager.executor.TxcLogManager;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;

/**
 * The one place the statement and connection wrappers send a failure to: inside a global
 * transaction the failure is logged with the transaction and connection, then it is always
 * rethrown, an SQLException as the same object and anything else wrapped in one.
 */
public class ExceptionHandler {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Never returns normally. RuntimeException and Error pass through as they are; only other
     * checked throwables are wrapped in a new SQLException with e as its cause.
     */
    public static void handleException(ITxcConnection txcConn, Throwable e) throws SQLException {
        try {
            // Outside a global transaction nothing is logged and the failure is only rethrown.
            if (TxcContext.inTxcEnv()) {
                logger.info(String.format("[%d] [%s] [%s] sql error: %s", TxcContext.getTransactionId(),
                        TxcLogManager.getConnInfor(txcConn), TxcLogManager.getDbKey(txcConn), e.getMessage()));
            }
        } catch (Throwable ignore) {
            // logging never hides the original failure
        }
        if (e instanceof SQLException) {
            throw (SQLException) e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw new SQLException(e);
    }
}
