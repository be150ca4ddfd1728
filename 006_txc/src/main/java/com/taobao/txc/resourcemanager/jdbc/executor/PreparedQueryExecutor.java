/*
 * Singleton ISqlExecutor that runs an already prepared statement as a query. execute hands off to
 * executeQuery, which calls the no-argument executeQuery of PreparedStatement and ignores params.
 * mockExecute is not supported and always throws TxcException.
 */
package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PreparedQueryExecutor implements ISqlExecutor<ResultSet> {

    private static final PreparedQueryExecutor INSTANCE = new PreparedQueryExecutor();

    private PreparedQueryExecutor() {
    }

    public static final PreparedQueryExecutor getInstance() {
        return INSTANCE;
    }

    public ResultSet executeQuery(Statement stmt, Object... params) throws SQLException {
        // The cast means a plain Statement passed in throws ClassCastException, and the SQL and
        // parameter values must already be bound on the statement.
        return ((PreparedStatement) stmt).executeQuery();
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
