/*
 * Routes every JDBC Statement call through the TxcStatement superclass inside a try block. Any
 * failure goes to ExceptionHandler.wrapError along with the statement's TxcConnection. Whether the
 * caller then sees an exception or a fallback value depends only on wrapError. The two
 * executeUpdate overloads that take a String or a String and an int also check for several
 * ';'-separated statements. They split such text with TStringUtil and send the pieces to the
 * superclass one at a time. Every other method passes its arguments through unchanged.
 */
package com.taobao.txc.resourcemanager.statement2;

import com.taobao.txc.resourcemanager.jdbc.TxcStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;

import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.common.util.string.TStringUtil;

/**
 * Wraps every Statement call so that any Throwable, checked or not, is passed to
 * ExceptionHandler.wrapError with the owning TxcConnection instead of leaving the method
 * directly. If handle returns without throwing, the caller gets the fallback value set before the
 * try: null, -1 or false.
 */
public class SafeStatement extends TxcStatement {

    /**
     * Both arguments go unchanged to TxcStatement, and every override below delegates to that
     * superclass.
     */
    public SafeStatement(Statement statement, ITxcConnection txcConnection) {
        super(statement, txcConnection);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        ResultSet rs = null;
        // Catching Throwable rather than SQLException means runtime exceptions and Errors also
        // reach wrapError instead of propagating directly; executeQuery passes its text unsplit
        // even if it contains ';'.
        try {
            rs = super.executeQuery(sql);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return rs;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        int result = -1;
        // A null sql returns -1 at once, so neither the superclass nor wrapError is reached and
        // nothing is raised or reported for it.
        if (sql == null)
            return result;

        try {
            // several statements separated by ';' are executed one by one
            int idx = sql.indexOf(';');
            // Splitting happens only when a ';' appears before the last character. For "delete
            // from a; delete from b", idx is 13 and length-1 is 27, so the text is split. For
            // "delete from a;", idx and length-1 are both 13, so the whole string, trailing ';'
            // included, goes to the superclass.
            if (idx >= 0 && idx < sql.length() - 1) {
                // Splitting is left to TStringUtil and is not a plain split on ';'.
                List<TStringUtil.SqlWithParams> sqls = TStringUtil.splitMultiSqlWithParams(sql, null);
                // Pieces run in list order and each call overwrites result, so the caller gets
                // only the last piece's count: counts 2, 0 and 5 return 5. If a piece fails, later
                // pieces are skipped; if wrapError returns, result still holds the previous
                // piece's count, or -1 when the first piece failed.
                for (int i = 0; i < sqls.size(); i++) {
                    result = super.executeUpdate(sqls.get(i).sql);
                }
            } else{
                // No ';' at all, or only a trailing one: one call with the string unchanged.
                result = super.executeUpdate(sql);
            }
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public void close() throws SQLException {
        try {
            // A failing close goes through wrapError like every other call, so whether close
            // throws depends entirely on that handler.
            super.close();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        int size = -1;
        try {
            size = super.getMaxFieldSize();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return size;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        try {
            super.setMaxFieldSize(max);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public int getMaxRows() throws SQLException {
        // JDBC uses 0 for "no limit" here, so the -1 fallback cannot be mistaken for a real
        // setting; the same holds for getMaxFieldSize and getQueryTimeout.
        int count = -1;
        try {
            count = super.getMaxRows();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return count;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        try {
            super.setMaxRows(max);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            super.setEscapeProcessing(enable);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        int time = -1;
        try {
            time = super.getQueryTimeout();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return time;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        try {
            super.setQueryTimeout(seconds);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public void cancel() throws SQLException {
        try {
            super.cancel();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // JDBC also returns null when there are no warnings, so a failure that wrapError absorbs
        // looks like a statement with no warnings.
        SQLWarning warning = null;
        try {
            warning = super.getWarnings();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return warning;
    }

    @Override
    public void clearWarnings() throws SQLException {
        try {
            super.clearWarnings();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        try {
            super.setCursorName(name);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // Unlike executeUpdate, execute never splits on ';'. The false fallback is also JDBC's
        // answer when the first result is an update count or there is none, so a caller's execute
        // loop would move on to getUpdateCount.
        boolean result = false;
        try {
            result = super.execute(sql);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        ResultSet rs = null;

        try {
            rs = super.getResultSet();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return rs;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        // JDBC uses -1 here to mean the current result is a ResultSet or no results remain, so an
        // absorbed failure ends the usual getMoreResults/getUpdateCount loop as if results were
        // exhausted.
        int count = -1;
        try {
            count = super.getUpdateCount();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return count;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // Together with the -1 from getUpdateCount, this false fallback is the JDBC end-of-results
        // signal, so an absorbed failure stops a result-walking loop.
        boolean result = false;
        try {
            result = super.getMoreResults();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        try {
            super.setFetchDirection(direction);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        // -1 matches none of ResultSet's FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN values, so
        // it marks a failure rather than a direction.
        int direction = -1;
        try {
            direction = super.getFetchDirection();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return direction;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        try {
            super.setFetchSize(rows);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        int size = -1;
        try {
            size = super.getFetchSize();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return size;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        // -1 is neither CONCUR_READ_ONLY nor CONCUR_UPDATABLE; likewise the -1 in getResultSetType
        // below is no TYPE_ constant.
        int concurrency = -1;
        try {
            concurrency = super.getResultSetConcurrency();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return concurrency;
    }

    @Override
    public int getResultSetType() throws SQLException {
        int type = -1;
        try {
            type = super.getResultSetType();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return type;
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        try {
            super.addBatch(sql);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public void clearBatch() throws SQLException {
        try {
            super.clearBatch();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // On failure the caller gets null instead of an array, even when the thrown exception
        // carries per-statement counts; those counts reach only wrapError, so callers must check
        // for null if wrapError returns.
        int[] result = null;
        try {
            result = super.executeBatch();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // null is returned only when the superclass call failed and wrapError returned without
        // throwing.
        Connection conn = null;
        try {
            conn = super.getConnection();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return conn;
    }

    @Override
    public boolean getMoreResults(int i) throws SQLException {
        boolean result = false;
        try {
            result = super.getMoreResults(i);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        ResultSet rs = null;
        try {
            rs = super.getGeneratedKeys();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return rs;
    }

    @Override
    public int executeUpdate(String sql, int i) throws SQLException {
        int result = -1;

        if (sql == null)
            return result;

        try {
            // several statements separated by ';' are executed one by one
            int idx = sql.indexOf(';');
            // Uses the same rule as executeUpdate(String): only a ';' before the last character
            // triggers splitting, and only the last piece's count is returned.
            if (idx >= 0 && idx < sql.length() - 1) {
                List<TStringUtil.SqlWithParams> sqls = TStringUtil.splitMultiSqlWithParams(sql, null);
                for (int j = 0; j < sqls.size(); j++) {
                    result = super.executeUpdate(sqls.get(j).sql, i);
                }
            } else {
                result = super.executeUpdate(sql, i);
            }
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        // This overload and the String[] one below send multi-statement text to the superclass
        // whole, unlike the two executeUpdate overloads above.
        int result = -1;
        try {
            result = super.executeUpdate(sql, columnIndexes);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        int result = -1;
        try {
            result = super.executeUpdate(sql, columnNames);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        boolean result = false;
        try {
            result = super.execute(sql, autoGeneratedKeys);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        boolean result = false;
        try {
            result = super.execute(sql, columnIndexes);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        boolean result = false;
        try {
            result = super.execute(sql, columnNames);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        // -1 is neither HOLD_CURSORS_OVER_COMMIT nor CLOSE_CURSORS_AT_COMMIT, so it only marks an
        // absorbed failure.
        int holdability = -1;
        try {
            holdability = super.getResultSetHoldability();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return holdability;
    }

    @Override
    public boolean isClosed() throws SQLException {
        // If the check itself fails and wrapError returns, the statement is reported as open.
        boolean result = false;
        try {
            result = super.isClosed();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        try {
            super.setPoolable(poolable);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public boolean isPoolable() throws SQLException {
        // An absorbed failure reads as "not poolable", the same as a genuine false from the
        // superclass.
        boolean result = false;
        try {
            result = super.isPoolable();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        try {
            super.closeOnCompletion();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        // An absorbed failure reads the same as a statement that does not close on completion.
        boolean result = false;
        try {
            result = super.isCloseOnCompletion();
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
       // Standard JDBC unwrap throws when nothing implements iface. Here the caller sees null only
       // when the superclass call failed and wrapError returned.
       T result = null;
        try {
            result = super.unwrap(iface);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
       // An absorbed failure and a genuine "not a wrapper for iface" both return false, so a
       // caller cannot tell them apart from the result.
       boolean result = false;
        try {
           result = super.isWrapperFor(iface);
        } catch (Throwable e) {
            ExceptionHandler.wrapError(this.getTxcConnection(), e);
        }
        return result;
    }
}
