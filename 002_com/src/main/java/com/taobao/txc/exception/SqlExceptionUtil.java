/*
 * Keeps one shared handler instance for the whole class and passes it only SQLException failures;
 * any other Throwable is ignored here.
 */
package com.taobao.txc.exception;

import com.taobao.txc.common.exception.DefaultSqlExceptionHandler;
import com.taobao.txc.common.exception.SqlExceptionHandler;

import java.sql.Connection;
import java.sql.SQLException;

class SqlExceptionUtil {

    private static final SqlExceptionHandler handler = new DefaultSqlExceptionHandler();

    public static void handle(Connection conn, Throwable t) {
        if (t instanceof SQLException) {
            handler.handle((SQLException) t);
        }
    }

}
