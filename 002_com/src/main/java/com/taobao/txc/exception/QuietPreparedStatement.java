/*
 * Wraps a TxcPreparedStatement so that a failing JDBC call does not reach the caller as a thrown
 * SQLException unless ExceptionHandler.handleException throws one itself. Each override forwards
 * its arguments unchanged to the superclass method with the same signature and catches only
 * SQLException. Unchecked exceptions pass straight through. When the handler returns, methods that
 * return a value give a fixed fallback: null for objects and arrays, -1 for int, false for
 * boolean. Void methods simply return. The class keeps no state, so it adds no call-order rules
 * beyond those of the superclass.
 */
package com.taobao.txc.exception;

import com.taobao.txc.resourcemanager.jdbc.TxcPreparedStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.warpper.ExceptionHandler;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Prepared statement whose calls pass every SQLException to
 * ExceptionHandler and otherwise return a default value.
 */
public class QuietPreparedStatement extends TxcPreparedStatement {

	/**
	 * Wraps the given Statement through TxcPreparedStatement; all arguments go to the superclass
	 * unchanged, and this class adds no state of its own.
	 */
	public QuietPreparedStatement(Statement proxy,
			ITxcConnection txcConnection, String sql) {
		super(proxy, txcConnection, sql);
	}

	/**
	 * Same pattern as every override below: the call goes to TxcPreparedStatement, and any
	 * SQLException goes to ExceptionHandler.handleException instead of straight to the caller. If handle
	 * returns, this method returns the default held in result.
	 */
	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// The superclass call is the only assignment, so when it throws, result keeps this null.
		// Example: super throws, handleException returns, and the caller receives null, so it must
		// null-check before calling next().
		ResultSet result = null;
		try {
			result = super.executeQuery(sql);
		} catch (SQLException e) {
			// The connection is fetched through getTxcConnection() at the moment of failure; this
			// class holds no reference of its own. The exception object goes to the handler as
			// caught.
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		// A successful update returns a count of zero or more, for example 3 for three changed
		// rows, so the -1 fallback cannot be mistaken for a real count.
		int result = -1;
		try {
			result = super.executeUpdate(sql);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	/**
	 * Nothing is returned, so after a handled failure the caller carries on as if close had
	 * worked. isClosed below then reports whatever the superclass says, or false if that call also
	 * fails.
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
		// JDBC reports zero for no field-size limit and a positive byte count otherwise, so -1
		// lies outside every value a successful call gives.
		int result = -1;
		try {
			result = super.getMaxFieldSize();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	/**
	 * No range check is made here; a negative max is left to the superclass, and any SQLException
	 * it raises goes to the handler.
	 */
	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		try {
			super.setMaxFieldSize(max);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public int getMaxRows() throws SQLException {
		// As with the field size, JDBC uses zero for no row limit, so -1 can only mean a handled
		// failure.
		int result = -1;
		try {
			result = super.getMaxRows();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	/**
	 * The limit is not kept here; getMaxRows reads it back from the superclass.
	 */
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
		// Timeouts are whole seconds, with zero meaning none, so -1 comes only from the fallback.
		int result = -1;
		try {
			result = super.getQueryTimeout();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	/**
	 * For example, 30 asks the superclass for a thirty-second limit, which getQueryTimeout then
	 * reads back through the superclass.
	 */
	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			super.setQueryTimeout(seconds);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	/**
	 * Under JDBC, cancel may come from another thread while an execute runs; this override adds no
	 * locking, so any coordination is left to the superclass.
	 */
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
		// Null is both the fallback and the JDBC answer for no warnings, so both cases look the
		// same to the caller.
		SQLWarning result = null;
		try {
			result = super.getWarnings();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	/**
	 * After this, getWarnings asks the superclass again; if this call fails and the handler
	 * returns, the superclass keeps its warnings.
	 */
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
		// JDBC returns true when the first result is a ResultSet. A false result sends a caller
		// following the usual pattern to getUpdateCount, which goes through the same wrapping.
		boolean result = false;
		try {
			result = super.execute(sql);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	/**
	 * Called after execute returns true to obtain that ResultSet. Null is both the fallback and
	 * JDBC's answer when the current result is an update count.
	 */
	@Override
	public ResultSet getResultSet() throws SQLException {
		ResultSet result = null;
		try {
			result = super.getResultSet();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		// The -1 fallback has the same value JDBC uses when the current result is a ResultSet or
		// no results remain.
		int result = -1;
		try {
			result = super.getUpdateCount();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		// Advances to the next result of an execute call; false is what ends a typical
		// getMoreResults and getUpdateCount loop.
		boolean result = false;
		try {
			result = super.getMoreResults();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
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
		// -1 matches none of the ResultSet FETCH_ direction constants, so it cannot be read as a
		// real direction.
		int result = -1;
		try {
			result = super.getFetchDirection();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	/**
	 * rows is a fetch-size hint, where zero lets the driver choose; it is forwarded without
	 * checking.
	 */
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
		// JDBC fetch sizes are zero or more, so -1 marks the fallback.
		int result = -1;
		try {
			result = super.getFetchSize();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		// -1 is none of the ResultSet CONCUR_ constants.
		int result = -1;
		try {
			result = super.getResultSetConcurrency();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public int getResultSetType() throws SQLException {
		// -1 is none of the ResultSet TYPE_ constants.
		int result = -1;
		try {
			result = super.getResultSetType();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	/**
	 * Queues a literal SQL string. addBatch() further down instead queues the current parameter
	 * values; both feed executeBatch.
	 */
	@Override
	public void addBatch(String sql) throws SQLException {
		try {
			super.addBatch(sql);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	/**
	 * On success, this empties what both addBatch forms queued, so the next executeBatch starts
	 * from an empty batch.
	 */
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
		// The fallback is null, not an empty array. An empty batch that runs successfully gives a
		// zero-length array, so a caller reading length must check for null first.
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
		// This is a separate call from getTxcConnection(), which is what the handler receives.
		Connection result = null;
		try {
			result = super.getConnection();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		boolean result = false;
		try {
			// current is one of the Statement CLOSE_ or KEEP_ constants deciding what happens to
			// the open ResultSet; it is passed on unchanged.
			result = super.getMoreResults(current);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		// Reads keys after an execute or executeUpdate that requested them through one of the
		// key-choosing overloads below.
		ResultSet result = null;
		try {
			result = super.getGeneratedKeys();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		int result = -1;
		try {
			result = super.executeUpdate(sql, autoGeneratedKeys);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		int result = -1;
		try {
			// Indexes count from 1, so {1} asks getGeneratedKeys for the first column.
			result = super.executeUpdate(sql, columnIndexes);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		int result = -1;
		try {
			result = super.executeUpdate(sql, columnNames);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		// Uses the same key choices as the executeUpdate overloads above, but the boolean says
		// whether the first result is a ResultSet.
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
	public boolean execute(String sql, String[] columnNames)
			throws SQLException {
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
		// -1 matches neither HOLD_CURSORS_OVER_COMMIT nor CLOSE_CURSORS_AT_COMMIT.
		int result = -1;
		try {
			result = super.getResultSetHoldability();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public boolean isClosed() throws SQLException {
		// A caller sees false both when the statement is open and after a handled failure of this
		// call.
		boolean result = false;
		try {
			result = super.isClosed();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	/**
	 * This hint is not stored here; isPoolable reads it back through the superclass.
	 */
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
			// Asks the superclass to close this statement once its dependent result sets close;
			// isCloseOnCompletion reports the setting.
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
		// Null is the only value assignable to every T, which is why it is the fallback for this
		// generic method.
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
		boolean result = false;
		try {
			// A caller that checks isWrapperFor before unwrap skips the unwrap when this falls
			// back to false.
			result = super.isWrapperFor(iface);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		ResultSet result = null;
		try {
			// This is the PreparedStatement form: it runs the SQL the statement was built with,
			// not SQL passed per call as in the String form at the top.
			result = super.executeQuery();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public int executeUpdate() throws SQLException {
		int result = -1;
		try {
			// Runs the prepared SQL with the values bound by the setters below; -1 appears only as
			// the fallback.
			result = super.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		try {
			// parameterIndex counts from 1, so in INSERT INTO t VALUES (?, ?) the second
			// placeholder is index 2. sqlType is a java.sql.Types code.
			super.setNull(parameterIndex, sqlType);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		try {
			super.setBoolean(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		try {
			super.setByte(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		try {
			super.setShort(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		try {
			super.setInt(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		try {
			super.setLong(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		try {
			super.setFloat(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		try {
			super.setDouble(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
		try {
			// The BigDecimal reference is forwarded as given; no scale or rounding is applied in
			// this class.
			super.setBigDecimal(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		try {
			super.setString(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		try {
			super.setBytes(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		try {
			// The Calendar overloads further down differ only in letting the superclass interpret
			// the value in that calendar's zone.
			super.setDate(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		try {
			super.setTime(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {
		try {
			super.setTimestamp(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		try {
			// Each stream setter calls the superclass overload with the same parameter types, so
			// this int-length form is never routed to the long-length form below.
			super.setAsciiStream(parameterIndex, x, length);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		try {
			super.setUnicodeStream(parameterIndex, x, length);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		try {
			super.setBinaryStream(parameterIndex, x, length);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void clearParameters() throws SQLException {
		try {
			// Clears the values from every setter in this class at once; they must be set again
			// before the next execute.
			super.clearParameters();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		try {
			// The superclass uses targetSqlType, a java.sql.Types code, to convert x; the
			// two-argument form below leaves the type to the superclass.
			super.setObject(parameterIndex, x, targetSqlType);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		try {
			super.setObject(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public boolean execute() throws SQLException {
		boolean result = false;
		try {
			// This no-argument PreparedStatement form uses the same false fallback as
			// execute(String).
			result = super.execute();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public void addBatch() throws SQLException {
		try {
			// Typical order: set the parameters, call addBatch(), repeat, then call executeBatch.
			super.addBatch();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		try {
			super.setCharacterStream(parameterIndex, reader, length);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		try {
			super.setRef(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		try {
			super.setBlob(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		try {
			super.setClob(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		try {
			super.setArray(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		ResultSetMetaData result = null;
		try {
			// Describes the columns the prepared SQL would return; null after a handled failure.
			result = super.getMetaData();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {
		try {
			// cal goes to the superclass to build the date in that calendar's zone; the setTime
			// and setTimestamp forms that follow do the same.
			super.setDate(parameterIndex, x, cal);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
		try {
			super.setTime(parameterIndex, x, cal);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		try {
			super.setTimestamp(parameterIndex, x, cal);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName)
			throws SQLException {
		try {
			// typeName names a user-defined or REF type; for other types, drivers may ignore it
			// under JDBC.
			super.setNull(parameterIndex, sqlType, typeName);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		try {
			super.setURL(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		ParameterMetaData result = null;
		try {
			// Its parameter count, for example 2 for two question marks, is the highest valid
			// parameterIndex for the setters.
			result = super.getParameterMetaData();
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
		return result;
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		try {
			super.setRowId(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setNString(int parameterIndex, String value)
			throws SQLException {
		try {
			super.setNString(parameterIndex, value);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {
		try {
			super.setNCharacterStream(parameterIndex, value, length);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		try {
			super.setNClob(parameterIndex, value);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		try {
			super.setClob(parameterIndex, reader, length);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		try {
			super.setBlob(parameterIndex, inputStream, length);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		try {
			super.setNClob(parameterIndex, reader, length);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException {
		try {
			super.setSQLXML(parameterIndex, xmlObject);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scaleOrLength) throws SQLException {
		try {
			// scaleOrLength is the digit count after the decimal point for DECIMAL and NUMERIC, or
			// the length for streams and readers; it is passed on unchanged.
			super.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		try {
			super.setAsciiStream(parameterIndex, x, length);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		try {
			super.setBinaryStream(parameterIndex, x, length);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length)
			throws SQLException {
		try {
			super.setCharacterStream(parameterIndex, reader, length);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		try {
			// In these no-length forms the superclass reads the stream to its end rather than to a
			// stated count.
			super.setAsciiStream(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		try {
			super.setBinaryStream(parameterIndex, x);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		try {
			super.setCharacterStream(parameterIndex, reader);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		try {
			super.setNCharacterStream(parameterIndex, value);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			super.setClob(parameterIndex, reader);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		try {
			super.setBlob(parameterIndex, inputStream);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			// This is the last of the no-length setters; like all the others, after the handler
			// returns it returns normally.
			super.setNClob(parameterIndex, reader);
		} catch (SQLException e) {
			ExceptionHandler.handleException(getTxcConnection(), e);
		}
	}

}
