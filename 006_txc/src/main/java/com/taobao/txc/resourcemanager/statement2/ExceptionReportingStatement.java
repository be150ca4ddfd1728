/*
 * Routes failures from each JDBC statement call to ExceptionHandler.wrapError, together with the
 * connection from getTxcConnection(), by overriding the Statement and PreparedStatement methods of
 * TxcPreparedStatement and calling super inside a try block. Because the catch takes Throwable,
 * runtime exceptions and errors from super take the same route as SQLException. When wrapError
 * returns instead of throwing, each method falls through to a preset result: -1 for int getters
 * and counts, false for booleans and null for objects. Only the no-argument executeUpdate()
 * inspects the statement text. When that text holds more than one statement, it runs each piece on
 * a separate PreparedStatement taken from the connection.
 */
package com.taobao.txc.resourcemanager.statement2;

import com.taobao.txc.common.util.string.TStringUtil;
import com.taobao.txc.common.util.string.TStringUtil.SqlWithParams;
import com.taobao.txc.parser.insert.NullValue;
import com.taobao.txc.resourcemanager.jdbc.TxcPreparedStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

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
import java.sql.PreparedStatement;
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
import java.util.List;

/**
 * Decorator over TxcPreparedStatement: every JDBC call is delegated to super and any Throwable
 * is handed to ExceptionHandler.wrapError together with the owning TxcConnection. Only
 * executeUpdate() adds behaviour of its own, by splitting multi-statement text.
 */
public class ExceptionReportingStatement extends TxcPreparedStatement {

	/**
	 * Hands all three arguments straight to TxcPreparedStatement and stores nothing here;
	 * executeUpdate() later reads the inherited targetSql field, not sqlText.
	 */
	public ExceptionReportingStatement(Statement targetStatement, ITxcConnection connection, String sqlText) {
		super(targetStatement, connection, sqlText);
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// Starts as null, so a caller gets null if the call fails and wrapError returns. This is
		// the Statement form that carries its own text; the prepared form without arguments
		// appears further down.
		ResultSet rs = null;
		try {
			rs = super.executeQuery(sql);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return rs;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		// Unlike executeUpdate() with no arguments, this variant runs the text exactly as given
		// and never splits it on semicolons; -1 is returned if wrapError returns after a failure.
		int count = -1;
		try {
			count = super.executeUpdate(sql);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return count;
	}

	@Override
	public void close() throws SQLException {
		// This class does no cleanup of its own here, whether or not super.close() succeeds; a
		// failure while closing goes to wrapError like any other.
		try {
			super.close();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		// Under JDBC this getter reports zero or more, with zero meaning no limit, so -1 marks the
		// path where super failed and wrapError returned.
		int maxFieldSize = -1;
		try {
			maxFieldSize = super.getMaxFieldSize();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return maxFieldSize;
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		try {
			super.setMaxFieldSize(max);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public int getMaxRows() throws SQLException {
		// Uses the same sentinel scheme as getMaxFieldSize: under JDBC zero means no row limit, so
		// -1 comes from the failure path.
		int maxRows = -1;
		try {
			maxRows = super.getMaxRows();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return maxRows;
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		try {
			super.setMaxRows(max);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			super.setEscapeProcessing(enable);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		// The timeout is in seconds and zero means no timeout under JDBC, so -1 again marks a
		// failed call whose error wrapError did not rethrow.
		int queryTimeout = -1;
		try {
			queryTimeout = super.getQueryTimeout();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return queryTimeout;
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			super.setQueryTimeout(seconds);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	/**
	 * JDBC allows cancel() to be called from a thread other than the one running the statement;
	 * the failure path still goes through getTxcConnection() and wrapError.
	 */
	@Override
	public void cancel() throws SQLException {
		try {
			super.cancel();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		// JDBC also returns null when there are no warnings. A caller therefore cannot tell an
		// empty warning chain from a failed call whose error wrapError did not rethrow.
		SQLWarning sqlWarning = null;
		try {
			sqlWarning = super.getWarnings();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return sqlWarning;
	}

	@Override
	public void clearWarnings() throws SQLException {
		try {
			super.clearWarnings();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		try {
			super.setCursorName(name);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		// In JDBC, false means the first result is an update count or there is no result. Here
		// false is also left in place after a failure that wrapError did not rethrow.
		boolean isResultSet = false;
		try {
			isResultSet = super.execute(sql);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return isResultSet;
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		// A null result is valid under JDBC when the current result is an update count or there
		// are no more results, so it overlaps with the failure value.
		ResultSet rs = null;
		try {
			rs = super.getResultSet();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return rs;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		// JDBC uses -1 to mean the current result is a result set or there are no more results, so
		// a -1 here can come from that normal case or from the failure path.
		int count = -1;
		try {
			count = super.getUpdateCount();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return count;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		boolean moreResults = false;
		try {
			moreResults = super.getMoreResults();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return moreResults;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		try {
			super.setFetchDirection(direction);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public int getFetchDirection() throws SQLException {
		// The ResultSet FETCH_ constants are all positive, so -1 cannot be mistaken for a real
		// direction.
		int direction = -1;
		try {
			direction = super.getFetchDirection();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return direction;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		try {
			super.setFetchSize(rows);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public int getFetchSize() throws SQLException {
		int fetchSize = -1;
		try {
			fetchSize = super.getFetchSize();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return fetchSize;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		// CONCUR_READ_ONLY and CONCUR_UPDATABLE are positive constants, so -1 stands apart as the
		// failure value.
		int concurrency = -1;
		try {
			concurrency = super.getResultSetConcurrency();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return concurrency;
	}

	@Override
	public int getResultSetType() throws SQLException {
		// The TYPE_ constants in ResultSet are positive as well, so -1 here comes only from a
		// failed call.
		int resultSetType = -1;
		try {
			resultSetType = super.getResultSetType();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return resultSetType;
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		try {
			// Text added here goes into super's batch as given; this class applies no semicolon
			// splitting to batched text.
			super.addBatch(sql);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void clearBatch() throws SQLException {
		try {
			super.clearBatch();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public int[] executeBatch() throws SQLException {
		// On failure this stays null rather than becoming an empty array, so a caller that
		// continues past wrapError must check for null before reading counts.
		int[] updateCount = null;
		try {
			updateCount = super.executeBatch();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return updateCount;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// executeUpdate() relies on this method in its multi-statement path. If the call fails and
		// wrapError returns, conn stays null and the later prepareStatement call raises a
		// NullPointerException, which that method's own catch then sends to wrapError.
		Connection conn = null;
		try {
			conn = super.getConnection();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return conn;
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		// current is one of the Statement constants CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or
		// CLOSE_ALL_RESULTS, and it is forwarded unchanged.
		boolean moreResults = false;
		try {
			moreResults = super.getMoreResults(current);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return moreResults;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		// Null is left in place when the call fails and wrapError returns, so callers reading
		// generated keys must allow for it.
		ResultSet generatedKeys = null;
		try {
			generatedKeys = super.getGeneratedKeys();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return generatedKeys;
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		// This overload and the two below it, which take an extra key argument, pass their text to
		// super unchanged; none of them go through the semicolon check in executeUpdate().
		int count = -1;
		try {
			count = super.executeUpdate(sql, autoGeneratedKeys);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return count;
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		int count = -1;
		try {
			count = super.executeUpdate(sql, columnIndexes);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return count;
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		int count = -1;
		try {
			count = super.executeUpdate(sql, columnNames);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return count;
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		// The execute overloads with key arguments behave like the plain execute(String): the text
		// goes to super whole, and false is the fallback on failure.
		boolean isResultSet = false;
		try {
			isResultSet = super.execute(sql, autoGeneratedKeys);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return isResultSet;
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		boolean isResultSet = false;
		try {
			isResultSet = super.execute(sql, columnIndexes);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return isResultSet;
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		boolean isResultSet = false;
		try {
			isResultSet = super.execute(sql, columnNames);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return isResultSet;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		// The holdability constants in ResultSet are positive, so -1 marks only the failure path.
		int resultSetHoldability = -1;
		try {
			resultSetHoldability = super.getResultSetHoldability();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return resultSetHoldability;
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports false on failure, so when wrapError returns, a statement whose state could not
		// be read looks open to the caller.
		boolean isClosed = false;
		try {
			isClosed = super.isClosed();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return isClosed;
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		try {
			super.setPoolable(poolable);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public boolean isPoolable() throws SQLException {
		boolean isPoolable = false;
		try {
			isPoolable = super.isPoolable();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return isPoolable;
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		try {
			super.closeOnCompletion();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		boolean isCloseOnCompletion = false;
		try {
			isCloseOnCompletion = super.isCloseOnCompletion();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return isCloseOnCompletion;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Null here means super.unwrap failed and wrapError returned; the class itself never
		// substitutes another object for iface.
		T jdbcStmt = null;
		try {
			jdbcStmt = super.unwrap(iface);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return jdbcStmt;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		boolean isWrapperFor = false;
		try {
			isWrapperFor = super.isWrapperFor(iface);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return isWrapperFor;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// Runs the prepared text with the parameters bound through the setters below; unlike
		// executeUpdate() it never tries to split multi-statement text.
		ResultSet rs = null;
		try {
			rs = super.executeQuery();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return rs;
	}

	@Override
	public int executeUpdate() throws SQLException {
		// Stays -1 when there is no target text, or when the very first piece fails and wrapError
		// returns.
		int count = -1;
		// With no target text there is nothing to run, so the method returns -1 without calling
		// super or wrapError.
		if(this.targetSql == null){
			return count;
		}
		try {
			// Only the first semicolon is looked up. For 'update t set a=?;' of 17 characters, idx
			// is 16, equal to length-1, so the text runs whole through super. Add one trailing
			// space and idx 16 no longer equals 17, so the text goes down the split path, as any
			// earlier semicolon, even one inside a quoted literal, would.
			int idx = this.targetSql.indexOf(';');

			if (idx < 0 || idx == this.targetSql.length()-1) {
				count = super.executeUpdate();
			} else {
				// Several statements in one text: run each part on its own with its own parameters
				List<SqlWithParams> statements = TStringUtil.splitMultiSqlWithParams(this.targetSql,getParameters());
				// Fewer than two pieces means nothing is split, and the whole text runs through
				// super just as it would with no semicolon in it.
				if(statements.size() > 1) {
					// Parts run strictly in list order. If part k fails, the parts before it have
					// already executed on the connection and later parts never run; when wrapError
					// returns, count still holds the result of part k-1, or -1 if k is 0.
					for(int x=0;x<statements.size();x++) {
						SqlWithParams statement = statements.get(x);
						
						// Each part gets its own PreparedStatement from getConnection(), which is
						// the delegated and error-wrapped call above. The parameters set on this
						// wrapper are not reused directly; TStringUtil hands each part the slice
						// of getParameters() that belongs to it.
						PreparedStatement prep = this.getConnection().prepareStatement(statement.sql);
						// JDBC parameter indexes start at 1, so params[i] is bound to position
						// i+1. Each params[i] is a list, and only its first element is used as the
						// value.
						for(int i=0;i<statement.params.length;i++){
							Object subObject = statement.params[i].get(0);
							// The NullValue marker is compared by identity with its singleton and
							// replaced by a Java null, so the driver never receives the marker
							// object itself.
							if(subObject == NullValue.getInstance()) {
								prep.setObject(i+1, null);
							} else {
								prep.setObject(i+1, subObject);
							}
							
						}
						// The try/finally closes each per-part statement whether its executeUpdate
						// succeeds or throws, before any failure reaches the outer catch.
						try {
							// count is overwritten on every pass. For two pieces returning 3 and 5
							// rows, the method returns 5, not 8.
							count = prep.executeUpdate();
						} finally {
							prep.close();
						}
					}
				} else {
					count = super.executeUpdate();
				}
			}
		} catch (Throwable e) {
			// Failures from splitting, preparing, binding or running any part all land here,
			// because the whole body after the null check sits inside this one try.
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		
		return count;
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		try {
			super.setNull(parameterIndex, sqlType);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		try {
			super.setBoolean(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		try {
			super.setByte(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		try {
			super.setShort(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		try {
			super.setInt(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		try {
			super.setLong(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		try {
			super.setFloat(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		try {
			super.setDouble(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		try {
			super.setBigDecimal(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		try {
			super.setString(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		try {
			super.setBytes(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		try {
			super.setDate(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		try {
			super.setTime(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		try {
			super.setTimestamp(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		try {
			super.setAsciiStream(parameterIndex, x, length);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		try {
			super.setUnicodeStream(parameterIndex, x, length);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		try {
			super.setBinaryStream(parameterIndex, x, length);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void clearParameters() throws SQLException {
		try {
			super.clearParameters();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		try {
			super.setObject(parameterIndex, x, targetSqlType);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		try {
			super.setObject(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public boolean execute() throws SQLException {
		boolean isResultSet = false;
		try {
			isResultSet = super.execute();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return isResultSet;
	}

	@Override
	public void addBatch() throws SQLException {
		try {
			super.addBatch();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		try {
			super.setCharacterStream(parameterIndex, reader, length);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		try {
			super.setRef(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		try {
			super.setBlob(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		try {
			super.setClob(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		try {
			super.setArray(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		ResultSetMetaData metaData = null;
		try {
			metaData = super.getMetaData();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return metaData;
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		try {
			super.setDate(parameterIndex, x, cal);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		try {
			super.setTime(parameterIndex, x, cal);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		try {
			super.setTimestamp(parameterIndex, x, cal);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		try {
			super.setNull(parameterIndex, sqlType, typeName);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		try {
			super.setURL(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		ParameterMetaData parameterMetaData = null;
		try {
			parameterMetaData = super.getParameterMetaData();
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
		return parameterMetaData;
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		try {
			super.setRowId(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		try {
			super.setNString(parameterIndex, value);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		try {
			super.setNCharacterStream(parameterIndex, value, length);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		try {
			super.setNClob(parameterIndex, value);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		try {
			super.setClob(parameterIndex, reader, length);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		try {
			super.setBlob(parameterIndex, inputStream, length);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		try {
			super.setNClob(parameterIndex, reader, length);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		try {
			super.setSQLXML(parameterIndex, xmlObject);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		try {
			super.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		try {
			super.setAsciiStream(parameterIndex, x, length);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		try {
			super.setBinaryStream(parameterIndex, x, length);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		try {
			super.setCharacterStream(parameterIndex, reader, length);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		try {
			super.setAsciiStream(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		try {
			super.setBinaryStream(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		try {
			super.setCharacterStream(parameterIndex, reader);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		try {
			super.setNCharacterStream(parameterIndex, value);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			super.setClob(parameterIndex, reader);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		try {
			super.setBlob(parameterIndex, inputStream);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			super.setNClob(parameterIndex, reader);
		} catch (Throwable e) {
			ExceptionHandler.wrapError(getTxcConnection(), e);
		}
	}

}
