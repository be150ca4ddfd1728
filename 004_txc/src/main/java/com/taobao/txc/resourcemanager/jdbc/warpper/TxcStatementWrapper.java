/*
 * Wraps a Statement for the transaction layer so that each overridden JDBC call runs through the
 * TxcStatement parent, and any failure is passed to ExceptionHandler together with the connection
 * returned by getTxcConnection. Every override has the same shape: set a fallback result, call the
 * same method on super, catch Throwable, hand it to the handler, and return the result. Because
 * Throwable is caught, unchecked exceptions and Errors from the parent take the same route as
 * SQLException. The wrapper keeps no state of its own, since the statement and connection are held
 * by the parent.
 */
package com.taobao.txc.resourcemanager.jdbc.warpper;

import com.taobao.txc.resourcemanager.jdbc.TxcStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Statement for the transaction layer that routes every failure from the parent through
 * ExceptionHandler with the owning connection, the same pattern as TxcPreparedStatementWrapper:
 * call the parent, and on any Throwable hand it to the handler, which rethrows it.
 */
public class TxcStatementWrapper extends TxcStatement {

    /**
     * Passes both the statement and its owning connection to the parent, which later supplies the
     * connection that each catch block reports against.
     */
    public TxcStatementWrapper(Statement st, ITxcConnection conn) {
        super(st, conn);
    }

	@Override
    public boolean execute(String p0) throws SQLException {
		// false is returned only if handleException comes back without throwing; after a
		// successful call ret holds the parent's answer, which is true when the first result is a
		// ResultSet.
		boolean ret = false;
		try {
			ret = super.execute(p0);
		} catch (Throwable e) {
			// The connection is read at the moment of failure, not cached in this class, so the
			// handler sees whatever the parent holds at that point.
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public boolean execute(String p0, int p1) throws SQLException {
		boolean ret = false;
		try {
			ret = super.execute(p0, p1);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * p1 lists the column indexes whose generated keys should be made available.
	 */
	@Override
    public boolean execute(String p0, int[] p1) throws SQLException {
		boolean ret = false;
		try {
			ret = super.execute(p0, p1);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Works like the index form, but names the key columns instead.
	 */
	@Override
    public boolean execute(String p0, String[] p1) throws SQLException {
		boolean ret = false;
		try {
			ret = super.execute(p0, p1);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public boolean getMoreResults() throws SQLException {
		boolean ret = false;
		try {
			ret = super.getMoreResults();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * p0 is one of Statement.CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or CLOSE_ALL_RESULTS and
	 * decides what happens to ResultSets that are already open.
	 */
	@Override
    public boolean getMoreResults(int p0) throws SQLException {
		boolean ret = false;
		try {
			ret = super.getMoreResults(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public boolean isCloseOnCompletion() throws SQLException {
		boolean ret = false;
		try {
			ret = super.isCloseOnCompletion();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public boolean isClosed() throws SQLException {
		boolean ret = false;
		try {
			// If the handler returns, the statement is reported as open (false) even though the
			// check itself failed.
			ret = super.isClosed();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public boolean isPoolable() throws SQLException {
		boolean ret = false;
		try {
			ret = super.isPoolable();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public boolean isWrapperFor(Class<?> p0) throws SQLException {
		boolean ret = false;
		try {
			ret = super.isWrapperFor(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int executeUpdate(String p0) throws SQLException {
		// -1 is the fallback row count; a successful call returns the parent's count, for example
		// 3 for an UPDATE that touches three rows or 0 for DDL.
		int ret = -1;
		try {
			ret = super.executeUpdate(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int executeUpdate(String p0, int p1) throws SQLException {
		int ret = -1;
		try {
			ret = super.executeUpdate(p0, p1);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int executeUpdate(String p0, int[] p1) throws SQLException {
		int ret = -1;
		try {
			ret = super.executeUpdate(p0, p1);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int executeUpdate(String p0, String[] p1) throws SQLException {
		int ret = -1;
		try {
			ret = super.executeUpdate(p0, p1);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int getFetchDirection() throws SQLException {
		// -1 matches none of the ResultSet fetch-direction constants (1000, 1001, 1002), so a
		// result of -1 can only come from the fallback.
		int ret = -1;
		try {
			ret = super.getFetchDirection();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int getFetchSize() throws SQLException {
		// A real fetch size is 0 or more, with 0 meaning the driver chooses, so -1 cannot be
		// mistaken for a valid setting.
		int ret = -1;
		try {
			ret = super.getFetchSize();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int getMaxFieldSize() throws SQLException {
		int ret = -1;
		try {
			ret = super.getMaxFieldSize();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int getMaxRows() throws SQLException {
		// For max rows, 0 means no limit, so the fallback -1 stays apart from a valid value.
		int ret = -1;
		try {
			ret = super.getMaxRows();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int getQueryTimeout() throws SQLException {
		int ret = -1;
		try {
			ret = super.getQueryTimeout();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int getResultSetConcurrency() throws SQLException {
		int ret = -1;
		try {
			ret = super.getResultSetConcurrency();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int getResultSetHoldability() throws SQLException {
		int ret = -1;
		try {
			ret = super.getResultSetHoldability();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int getResultSetType() throws SQLException {
		int ret = -1;
		try {
			ret = super.getResultSetType();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int getUpdateCount() throws SQLException {
		// Here the fallback -1 is the same value JDBC uses to mean the current result is a
		// ResultSet or there are no more results, so after the handler returns the caller sees
		// what looks like the end of results.
		int ret = -1;
		try {
			ret = super.getUpdateCount();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public int[] executeBatch() throws SQLException {
		// null is the fallback; on success the array holds one update count per batched command,
		// in the order addBatch added them.
		int[] ret = null;
		try {
			ret = super.executeBatch();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public <T> T unwrap(Class<T> p0) throws SQLException {
		// The parent decides whether p0 matches; by JDBC rules a mismatch raises SQLException,
		// which goes through the handler like any other failure.
		T ret = null;
		try {
			ret = super.unwrap(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public Connection getConnection() throws SQLException {
		Connection ret = null;
		try {
			ret = super.getConnection();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public ResultSet executeQuery(String p0) throws SQLException {
		// With the null fallback, a caller that reaches the return after a handled failure gets no
		// ResultSet and has nothing to iterate.
		ResultSet ret = null;
		try {
			ret = super.executeQuery(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public ResultSet getGeneratedKeys() throws SQLException {
		ResultSet ret = null;
		try {
			ret = super.getGeneratedKeys();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public ResultSet getResultSet() throws SQLException {
		ResultSet ret = null;
		try {
			ret = super.getResultSet();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public SQLWarning getWarnings() throws SQLException {
		SQLWarning ret = null;
		try {
			ret = super.getWarnings();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
    public void addBatch(String p0) throws SQLException {
		// Void calls need no fallback, so the catch does nothing but pass the failure to the
		// handler.
		try {
			super.addBatch(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void cancel() throws SQLException {
		try {
			super.cancel();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void clearBatch() throws SQLException {
		try {
			super.clearBatch();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void clearWarnings() throws SQLException {
		try {
			super.clearWarnings();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void close() throws SQLException {
		try {
			// Failures while closing go to the handler along with the connection, the same as
			// failures from any other call.
			super.close();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void closeOnCompletion() throws SQLException {
		try {
			// Once this is set, the statement is closed when all of its dependent ResultSets are
			// closed; isCloseOnCompletion reports the flag.
			super.closeOnCompletion();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void setCursorName(String p0) throws SQLException {
		try {
			super.setCursorName(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void setEscapeProcessing(boolean p0) throws SQLException {
		try {
			super.setEscapeProcessing(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void setFetchDirection(int p0) throws SQLException {
		try {
			// p0 should be one of the ResultSet FETCH_ constants; a driver may reject other values
			// with SQLException, which the catch forwards.
			super.setFetchDirection(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void setFetchSize(int p0) throws SQLException {
		try {
			super.setFetchSize(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void setMaxFieldSize(int p0) throws SQLException {
		try {
			super.setMaxFieldSize(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void setMaxRows(int p0) throws SQLException {
		try {
			super.setMaxRows(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void setPoolable(boolean p0) throws SQLException {
		try {
			// JDBC treats poolability only as a hint to the pool, so the driver may ignore it.
			super.setPoolable(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	@Override
    public void setQueryTimeout(int p0) throws SQLException {
		try {
			// p0 is in seconds and 0 means no limit; by JDBC rules a negative value raises
			// SQLException, which the catch forwards.
			super.setQueryTimeout(p0);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

}
