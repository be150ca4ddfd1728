/*
 * Singleton ISqlExecutor that runs SQL text on a plain Statement. execute hands off to
 * executeQuery, which takes the SQL from the first parameter. mockExecute is not supported and
 * always throws TxcException.
 */
package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlQueryExecutor implements ISqlExecutor<ResultSet> {

    private static final SqlQueryExecutor INSTANCE = new SqlQueryExecutor();

    private SqlQueryExecutor() {
    }

    public static final SqlQueryExecutor getInstance() {
        return INSTANCE;
    }

    public ResultSet executeQuery(Statement stmt, Object... params) throws SQLException {
        // params[0] must be the SQL String: an empty array throws ArrayIndexOutOfBoundsException,
        // a value that is not a String throws ClassCastException, and any further elements are
        // ignored.
        return stmt.executeQuery((String) params[0]);
    }

    public ResultSet notSupported(int index) {
        throw new TxcException("not support");
    }

    @Override
    public ResultSet mockExecute(int index) {
        return notSupported(index);
    }

    @Override
    public ResultSet execute(Statement stmt, Object... params) throws SQLException {
        return executeQuery(stmt, params);
    }
}
