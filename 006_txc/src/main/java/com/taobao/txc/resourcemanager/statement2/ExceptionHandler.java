/*
 * Logs a failure from statement execution and returns it to the caller as an SQLException.
 * wrapError logs it under TxcErrCode.TxcExecuteError, passes it to handleError, which checks
 * SQLExceptions with the Druid MySqlExceptionSorter, and then throws.
 */
package com.taobao.txc.resourcemanager.statement2;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.alibaba.druid.pool.ExceptionSorter;
import com.alibaba.druid.pool.vendor.MySqlExceptionSorter;

import java.sql.Connection;
import java.sql.SQLException;

public class ExceptionHandler {

    private static final LoggerWrap logger = LoggerInit.logger;
    /**
     * One sorter instance is shared by all calls, and handleError consults it only for
     * SQLException inputs.
     */
    private static final ExceptionSorter handler = new MySqlExceptionSorter();

    public static void handleError(Connection conn, Throwable ex) {
        if(ex instanceof SQLException && handler.isExceptionFatal((SQLException) ex)) {
            // The check result is not acted upon.
        }
    }

    // Logs the error and always rethrows it as an SQLException.
    public static SQLException wrapError(Connection conn, Throwable e)
            throws SQLException {
        // The catch makes sure that if logging or the check fails, the original error is still the
        // one thrown, not the logging failure.
        try {
            logger.error(TxcErrCode.TxcExecuteError, e);
            handleError(conn, e);
        } catch (Throwable ex) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                // Throwables that are not SQLExceptions, including RuntimeExceptions and Errors,
                // are wrapped with the original kept as the cause.
                throw new SQLException(e);
            }
        }
        if (e instanceof SQLException) {
            throw (SQLException) e;
        } else {
            throw new SQLException(e);
        }
    }
}
