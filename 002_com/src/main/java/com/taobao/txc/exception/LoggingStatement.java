/*
 * Routes every SQLException raised by the wrapped statement to ExceptionHandler.handleException,
 * together with the connection from getTxcConnection(), instead of letting it propagate directly.
 * Each override calls the matching TxcStatement method inside a try block. When the handler
 * returns rather than throwing, the method falls back to a fixed value: -1 for int results, false
 * for booleans, null for objects, and nothing for void methods. Only executeQuery and the
 * one-argument executeUpdate write the SQL text to the log before handing off. No state is kept
 * here beyond what TxcStatement holds.
 */
package com.taobao.txc.exception;

import com.taobao.txc.resourcemanager.jdbc.TxcStatement;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.warpper.ExceptionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Statement wrapper that passes every SQLException to ExceptionHandler
 * and otherwise returns a default value.
 */
public class LoggingStatement extends TxcStatement {

    /**
     * Shared static logger from LoggerInit, used only to record the SQL text of failed queries and
     * updates.
     */
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Both arguments go straight to TxcStatement; this class stores nothing of its own.
     */
    public LoggingStatement(Statement statement, ITxcConnection txcConn) {
        super(statement, txcConn);
    }

    /**
     * If ExceptionHandler.handleException returns instead of throwing, the caller gets a null ResultSet
     * and must check for it.
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        ResultSet rs = null;
        try {
            rs = super.executeQuery(sql);
        } catch (SQLException e) {
            // The SQL is logged before the handler runs, so the statement text is recorded even
            // when the handler throws.
            logger.info(sql);
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return rs;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        // A successful executeUpdate reports a row count of zero or more, so -1 can only come from
        // the failure path where the handler returned.
        int resultSet = -1;
        try {
            resultSet = super.executeUpdate(sql);
        } catch (SQLException e) {
            logger.info(sql);
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return resultSet;
    }

    /**
     * Whatever ExceptionHandler.handleException does with the exception decides whether a failed close
     * reaches the caller.
     */
    @Override
    public void close() throws SQLException {
        try {
            super.close();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        // JDBC uses 0 here to mean no limit, so the -1 fallback cannot be confused with a real
        // field-size setting.
        int maxFieldSize = -1;
        try {
            maxFieldSize =  super.getMaxFieldSize();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }

        return maxFieldSize;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        try {
            // If the driver rejects the value and the handler returns, the call completes normally
            // and the caller gets no sign that the driver refused it.
            super.setMaxFieldSize(max);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public int getMaxRows() throws SQLException {
        // As with the field size, 0 from the driver means no row limit, while -1 comes only from
        // the failure path.
        int maxRows = -1;
        try {
            maxRows = super.getMaxRows();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        try {
            super.setMaxRows(max);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            super.setEscapeProcessing(enable);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        // Timeouts are zero or positive seconds, so -1 marks a failed read.
        int queryTimeout = -1;
        try {
            queryTimeout = super.getQueryTimeout();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return queryTimeout;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        try {
            super.setQueryTimeout(seconds);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public void cancel() throws SQLException {
        try {
            super.cancel();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // A null fallback looks the same as a statement with no warnings, so a failed read cannot
        // be told apart from an empty warning chain.
        SQLWarning sqlWarning = null;
        try {
            sqlWarning = super.getWarnings();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return sqlWarning;
    }

    @Override
    public void clearWarnings() throws SQLException {
        try {
            super.clearWarnings();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        try {
            super.setCursorName(name);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // In JDBC, false means the first result is an update count or there is none, so a caller
        // following that convention would next ask getUpdateCount after a handled failure.
        boolean result = false;
        try {
            result = super.execute(sql);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // null is also the JDBC answer when the current result is an update count or there are no
        // more results.
        ResultSet rs = null;
        try {
            rs = super.getResultSet();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return rs;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        // -1 is also JDBC's normal value for "result set or no more results", so a handled failure
        // here ends a typical getMoreResults/getUpdateCount loop exactly as running out of results
        // would.
        int updateCount = -1;
        try {
            updateCount = super.getUpdateCount();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return updateCount;

    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // false together with -1 from getUpdateCount is the usual end-of-results signal, so a
        // failure here stops result iteration.
        boolean ret = false;
        try {
            ret = super.getMoreResults();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        try {
            super.setFetchDirection(direction);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        // -1 matches none of the ResultSet fetch-direction constants, so a failed read cannot pass
        // for a real direction.
        int fetchDirection = -1;
        try {
            fetchDirection = super.getFetchDirection();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return fetchDirection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        try {
            super.setFetchSize(rows);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        // A valid fetch size is zero or positive, so -1 marks the failure path.
        int fetchSize = -1;
        try {
            fetchSize = super.getFetchSize();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return fetchSize;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        // -1 matches none of the ResultSet concurrency constants.
        int resultSetConcurrency = -1;
        try {
            resultSetConcurrency = super.getResultSetConcurrency();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return resultSetConcurrency;
    }

    @Override
    public int getResultSetType() throws SQLException {
        // -1 matches none of the ResultSet type constants.
        int resultSetType = -1;
        try {
            resultSetType = super.getResultSetType();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return resultSetType;
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        try {
            super.addBatch(sql);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public void clearBatch() throws SQLException {
        try {
            super.clearBatch();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // After a handled failure the caller gets null, not an empty array, and must check for it.
        // Update counts carried by a BatchUpdateException, which is itself a SQLException, are not
        // passed on.
        int[] result = null;
        try {
            result = super.executeBatch();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // A null connection after a handled failure; callers that chain calls on the result must
        // check it first.
        Connection conn = null;
        try {
            conn = super.getConnection();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return conn;
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        // current is one of the Statement constants telling the driver what to do with open result
        // sets; the false fallback again reads as no further results.
        boolean moreResults = false;
        try {
            moreResults = super.getMoreResults(current);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return moreResults;
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        // null when key retrieval fails and the handler returns, so the same null check as for
        // executeQuery applies.
        ResultSet rs = null;
        try {
            rs = super.getGeneratedKeys();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return rs;
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        // Uses the same -1 failure marker as executeUpdate(String), but unlike that overload it
        // does not log the SQL text.
        int result = -1;
        try {
            result = super.executeUpdate(sql, autoGeneratedKeys);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        int result = -1;
        try {
            result = super.executeUpdate(sql, columnIndexes);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        int result = -1;
        try {
            result = super.executeUpdate(sql, columnNames);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        // These execute overloads share the false fallback of execute(String) and do not log the
        // SQL.
        boolean result = false;
        try {
            result = super.execute(sql, autoGeneratedKeys);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        boolean result = false;
        try {
            result = super.execute(sql, columnIndexes);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        boolean result = false;
        try {
            result = super.execute(sql, columnNames);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        // -1 matches neither ResultSet holdability constant.
        int resultSetHoldability = -1;
        try {
            resultSetHoldability = super.getResultSetHoldability();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return resultSetHoldability;
    }

    @Override
    public boolean isClosed() throws SQLException {
        // After a handled failure the statement reports itself as open.
        boolean result = false;
        try {
            result = super.isClosed();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        try {
            super.setPoolable(poolable);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public boolean isPoolable() throws SQLException {
        // The false fallback reads as not poolable.
        boolean result = false;
        try {
            result = super.isPoolable();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        try {
            super.closeOnCompletion();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        boolean result = false;
        try {
            result = super.isCloseOnCompletion();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // When unwrapping fails and the handler returns, a caller asking for an interface this
        // statement does not wrap receives null.
        T result = null;
        try {
            result = super.unwrap(iface);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // The false fallback reads as not a wrapper for iface.
        boolean result = false;
        try {
            result = super.isWrapperFor(iface);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }
}
