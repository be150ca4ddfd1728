/*
 * Extends TxcCallableStatement and overrides the JDBC statement, prepared-statement and
 * callable-statement methods so that each one calls the superclass version inside a try block. Any
 * Throwable from that call, whether an SQLException, a runtime exception or an Error, is passed to
 * ExceptionHandler.wrapError together with the statement's TXC connection. Each value-returning
 * method first sets a local to a fallback (null, false, 0 or -1), stores the superclass result in
 * it and then returns it. A caller sees the fallback only when the superclass call failed and
 * wrapError returned without throwing. The class keeps no fields of its own, so all statement
 * state lives in the superclass and the connection given at construction.
 */
package com.taobao.txc.resourcemanager.statement2;

import com.taobao.txc.resourcemanager.jdbc.TxcCallableStatement;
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
import java.util.Map;

/**
 * Each override adds only the try/catch layer. Binding, execution and result retrieval all come
 * from TxcCallableStatement, so changing what a call does means changing the superclass; this
 * class only decides where failures go.
 */
public class CallableStatementWrapper extends TxcCallableStatement {
	
	/**
	 * Hands the wrapped Statement, the TXC connection and the SQL text straight to the superclass
	 * constructor. There is no try/catch here, so a failure during construction propagates as
	 * thrown instead of reaching ExceptionHandler.
	 */
	public CallableStatementWrapper(Statement s, ITxcConnection conn, String sql) {
		super(s, conn, sql);
	}
	
	public ResultSet executeQuery() throws SQLException {
		// Starts as null so the method still has something to return when the superclass call
		// fails and wrapError returns instead of throwing.
		ResultSet rs = null;
		try {
			// Runs the SQL given at construction through the superclass; the ResultSet it yields
			// is returned as is, with no extra wrapping from this class.
			rs = super.executeQuery();
		} catch (Throwable e) {
			// Catching Throwable instead of SQLException sends unchecked exceptions and Errors to
			// the same handler. getTxcConnection is called only here, after a failure, so the
			// success path makes no extra call.
			ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return rs;
	}
	
	public int executeUpdate() throws SQLException {
		// Any completed superclass call overwrites this -1, so the method returns -1 only after a
		// failure that wrapError did not rethrow.
		int result = -1;
		try {
			result = super.executeUpdate();
		} catch (Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * arg1 is a java.sql.Types code for the parameter at 1-based position arg0; for example,
	 * setNull(2, Types.INTEGER) binds SQL NULL to the second placeholder. Both values are passed
	 * on unchanged, so the superclass does any validation.
	 */
	public void setNull(int arg0, int arg1) throws SQLException {
		try {
			super.setNull(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBoolean(int arg0, boolean arg1) throws SQLException {
		try {
			super.setBoolean(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setByte(int arg0, byte arg1) throws SQLException {
		try {
			super.setByte(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setShort(int arg0, short arg1) throws SQLException {
		try {
			super.setShort(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setInt(int arg0, int arg1) throws SQLException {
		try {
			super.setInt(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setLong(int arg0, long arg1) throws SQLException {
		try {
			super.setLong(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setFloat(int arg0, float arg1) throws SQLException {
		try {
			super.setFloat(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setDouble(int arg0, double arg1) throws SQLException {
		try {
			super.setDouble(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * This setter and the typed setters around it share one shape: forward both arguments, and
	 * send any failure together with the TXC connection to the handler. Only the superclass method
	 * that is called differs.
	 */
	public void setBigDecimal(int arg0, BigDecimal arg1) throws SQLException {
		try {
			super.setBigDecimal(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setString(int arg0, String arg1) throws SQLException {
		try {
			super.setString(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBytes(int arg0, byte[] arg1) throws SQLException {
		try {
			super.setBytes(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setDate(int arg0, Date arg1) throws SQLException {
		try {
			super.setDate(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setTime(int arg0, Time arg1) throws SQLException {
		try {
			super.setTime(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setTimestamp(int arg0, Timestamp arg1) throws SQLException {
		try {
			super.setTimestamp(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * arg2 is the number of bytes to read from the stream. The long-length and no-length overloads
	 * further down are separate overrides, each with its own try/catch.
	 */
	public void setAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
		try {
			super.setAsciiStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * setUnicodeStream is deprecated in PreparedStatement, but it is still overridden here so that
	 * its failures reach the same handler as every other call.
	 */
	public void setUnicodeStream(int arg0, InputStream arg1, int arg2)
			throws SQLException {
		try {
			super.setUnicodeStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
		try {
			super.setBinaryStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * Drops the bound parameter values through the superclass; a failure here is handled the same
	 * way as a setter failure.
	 */
	public void clearParameters() throws SQLException {
		try {
			super.clearParameters();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * arg2 is the java.sql.Types code that the value is converted to before it is sent to the
	 * database.
	 */
	public void setObject(int arg0, Object arg1, int arg2) throws SQLException {
		try {
			super.setObject(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * With no target type given, the SQL type is chosen from the Java class of arg1 by the layers
	 * below this one.
	 */
	public void setObject(int arg0, Object arg1) throws SQLException {
		try {
			super.setObject(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public boolean execute() throws SQLException {
		// false is the fallback. When the superclass returns true, the first result is a
		// ResultSet, read with getResultSet; when it returns false, getUpdateCount gives the
		// count.
		boolean result = false;
		try {
			result = super.execute();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;	
	}
	
	/**
	 * Queues the parameter values bound at this moment as one entry of the batch that executeBatch
	 * runs, so bind every parameter before calling it.
	 */
	public void addBatch() throws SQLException {
		try {
			super.addBatch();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * arg2 counts characters, not bytes, unlike the byte-stream setters above.
	 */
	public void setCharacterStream(int arg0, Reader arg1, int arg2)
			throws SQLException {
		try {
			super.setCharacterStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setRef(int arg0, Ref arg1) throws SQLException {
		try {
			super.setRef(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * Takes an existing Blob object; the InputStream overloads further down bind raw bytes
	 * instead.
	 */
	public void setBlob(int arg0, Blob arg1) throws SQLException {
		try {
			super.setBlob(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setClob(int arg0, Clob arg1) throws SQLException {
		try {
			super.setClob(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setArray(int arg0, Array arg1) throws SQLException {
		try {
			super.setArray(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * Describes the columns of the ResultSet the statement produces. null can come from the
	 * superclass or be the fallback after a handled failure, so callers need to check for it
	 * either way.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		ResultSetMetaData metaData = null;
		try {
			metaData = super.getMetaData();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return metaData;
	}
	
	/**
	 * arg2 supplies the time zone used to build the value sent to the database; the two-argument
	 * form above uses the JVM default zone.
	 */
	public void setDate(int arg0, Date arg1, Calendar arg2)
			throws SQLException {
		try {
			super.setDate(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		
	}
	
	public void setTime(int arg0, Time arg1, Calendar arg2)
			throws SQLException {
		try {
			super.setTime(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setTimestamp(int arg0, Timestamp arg1, Calendar arg2)
			throws SQLException {
		try {
			super.setTimestamp(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * arg2 is the SQL type name. It is used for user-defined and REF types, where the Types code
	 * alone does not identify the type.
	 */
	public void setNull(int arg0, int arg1, String arg2)
			throws SQLException {
		try {
			super.setNull(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * Binds a java.net.URL, which JDBC maps to the SQL DATALINK type.
	 */
	public void setURL(int arg0, URL arg1) throws SQLException {
		try {
			super.setURL(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * Reports the count and types of the placeholders. As with getMetaData, a null here may be the
	 * fallback rather than an answer from the superclass.
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		ParameterMetaData metaData = null;
		try {
			metaData = super.getParameterMetaData();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return metaData;
	}
	
	public void setRowId(int arg0, RowId arg1) throws SQLException {
		try {
			super.setRowId(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * National-character form: the string is sent as NCHAR, NVARCHAR or LONGNVARCHAR instead of
	 * the plain character types that setString uses.
	 */
	public void setNString(int arg0, String arg1) throws SQLException {
		try {
			super.setNString(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setNCharacterStream(int arg0, Reader arg1, long arg2)
			throws SQLException {
		try {
			super.setNCharacterStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setNClob(int arg0, NClob arg1) throws SQLException {
		try {
			super.setNClob(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * arg2 is the number of characters the Reader supplies, which tells the layers below the size
	 * before they read the Reader.
	 */
	public void setClob(int arg0, Reader arg1, long arg2) throws SQLException {
		try {
			super.setClob(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}	
	
	/**
	 * arg2 is the number of bytes in the stream, in contrast to the character count taken by the
	 * Reader-based setClob and setNClob.
	 */
	public void setBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
		try {
			super.setBlob(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setNClob(int arg0, Reader arg1, long arg2) throws SQLException {
		try {
			super.setNClob(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	
	
	public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
		try {
			super.setSQLXML(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * For DECIMAL or NUMERIC targets, scaleOrLength is the number of digits after the decimal
	 * point, and for stream or reader values it is the data length; other target types ignore it.
	 * For example, Types.DECIMAL with 2 sends 12.345 as a two-decimal value.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scaleOrLength) throws SQLException {
		
		try {
		    super.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}

	}
	
	/**
	 * This form takes a long length. A size past Integer.MAX_VALUE, such as 3,000,000,000 bytes,
	 * can only be passed through an overload like this one.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {

		try {
		    super.setAsciiStream(parameterIndex, x, length);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		try {
		    super.setBinaryStream(parameterIndex, x, length);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		try {
		    super.setCharacterStream(parameterIndex, reader, length);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	

	/**
	 * With no length given, the stream is read until it ends.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		try {
		    super.setAsciiStream(parameterIndex, x);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		try {
		    super.setBinaryStream(parameterIndex, x);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		try {
		    super.setCharacterStream(parameterIndex, reader);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		try {
		    super.setNCharacterStream(parameterIndex, value);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		try {
		    super.setClob(parameterIndex, reader);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		try {
		    super.setBlob(parameterIndex, inputStream);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		try {
		    super.setNClob(parameterIndex, reader);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * Runs an explicitly given SQL string, the form inherited from Statement, instead of the SQL
	 * fixed at construction. It also goes through the superclass, so whatever the superclass does
	 * with it, a failure reaches the handler.
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		ResultSet rs = null;
		try {
			rs = super.executeQuery(sql);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return rs;
	}
	
	public int executeUpdate(String sql) throws SQLException {
		// Any completed call replaces -1, so -1 is returned only when the superclass failed and
		// wrapError returned.
		int result = -1;
		try {
			result = super.executeUpdate(sql);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * Failures while closing go to the handler too; if wrapError returns, close itself finishes
	 * without an exception.
	 */
	public void close() throws SQLException {
		try {
			super.close();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public int getMaxFieldSize() throws SQLException {
		// Real limits are 0 (no limit) or a positive byte count, so the -1 fallback shows up only
		// after a handled failure.
		int result = -1;
		try {
			result = super.getMaxFieldSize();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public void setMaxFieldSize(int max) throws SQLException {
		try {
			super.setMaxFieldSize(max);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public int getMaxRows() throws SQLException {
		// The superclass reports 0 for no row limit, so the -1 fallback cannot be mistaken for a
		// real setting.
		int result = -1;
		try {
			result = super.getMaxRows();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public void setMaxRows(int max) throws SQLException {
		try {
			super.setMaxRows(max);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			super.setEscapeProcessing(enable);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public int getQueryTimeout() throws SQLException {
		// The timeout is in seconds and 0 means no timeout, so -1 comes back only after a handled
		// failure.
		int result = -1;
		try {
			result = super.getQueryTimeout();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			super.setQueryTimeout(seconds);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * JDBC allows one thread to call this while another thread is running execute; any failure is
	 * reported on the cancelling thread through the handler.
	 */
	public void cancel() throws SQLException {
		try {
			super.cancel();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public SQLWarning getWarnings() throws SQLException {
		// null is both the normal "no warnings" answer and the fallback, so the two cannot be told
		// apart from the return value alone.
		SQLWarning result = null;
		try {
			result = super.getWarnings();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public void clearWarnings() throws SQLException {
		try {
			super.clearWarnings();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setCursorName(String name) throws SQLException {
		try {
			super.setCursorName(name);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public boolean execute(String sql) throws SQLException {
		boolean result = false;
		try {
			result = super.execute(sql);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * Returns the current result after execute or getMoreResults; null means that the current
	 * result is an update count or that there are no more results.
	 */
	public ResultSet getResultSet() throws SQLException {
		ResultSet result = null;
		try {
			result = super.getResultSet();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public int getUpdateCount() throws SQLException {
		// In JDBC, -1 from the superclass means the current result is a ResultSet or there are no
		// more results; the fallback is that same -1.
		int result = -1;
		try {
			result = super.getUpdateCount();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * Moves to the next result and closes the current ResultSet. A false here together with an
	 * update count of -1 is the usual signal that the results are used up.
	 */
	public boolean getMoreResults() throws SQLException {
		boolean result = false;
		try {
			result = super.getMoreResults();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * direction is one of ResultSet.FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN; any other value
	 * is left for the superclass to reject.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		try {
			super.setFetchDirection(direction);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public int getFetchDirection() throws SQLException {
		int result = -1;
		try {
			result = super.getFetchDirection();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * rows is a hint for how many rows to fetch per round trip; 0 leaves the choice to the layers
	 * below.
	 */
	public void setFetchSize(int rows) throws SQLException {
		try {
			super.setFetchSize(rows);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public int getFetchSize() throws SQLException {
		int result = -1;
		try {
			result = super.getFetchSize();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public int getResultSetConcurrency() throws SQLException {
		// -1 matches none of the positive ResultSet.CONCUR_ constants, so it comes back only as
		// the fallback.
		int result = -1;
		try {
			result = super.getResultSetConcurrency();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public int getResultSetType() throws SQLException {
		// Like the concurrency getter, -1 matches none of the positive ResultSet.TYPE_ constants.
		int result = -1;
		try {
			result = super.getResultSetType();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * Queues a literal SQL string, separate from the parameter sets queued by the no-argument
	 * addBatch.
	 */
	public void addBatch(String sql) throws SQLException {
		try {
			super.addBatch(sql);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void clearBatch() throws SQLException {
		try {
			super.clearBatch();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * Returns one update count per queued command, in the order the commands were queued. The
	 * fallback is null, so code that reads the array length needs a null check first.
	 */
	public int[] executeBatch() throws SQLException {
		int[] result = null;
		try {
			result = super.executeBatch();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * The returned Connection comes from the superclass, while failures are reported against
	 * getTxcConnection.
	 */
	public Connection getConnection() throws SQLException {
		Connection result = null;
		try {
			result = super.getConnection();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * current is one of Statement.CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or CLOSE_ALL_RESULTS
	 * and decides what happens to open ResultSets when moving on.
	 */
	public boolean getMoreResults(int current) throws SQLException {
		boolean result = false;
		try {
			result = super.getMoreResults(current);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * Gives meaningful rows only after an execute or executeUpdate call that asked for keys, such
	 * as the overloads just below.
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		ResultSet result = null;
		try {
			result = super.getGeneratedKeys();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		int result = -1;
		try {
			result = super.executeUpdate(sql, autoGeneratedKeys);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * columnIndexes picks the key columns to return by their 1-based positions in the inserted
	 * row.
	 */
	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		int result = -1;
		try {
			result = super.executeUpdate(sql, columnIndexes);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * columnNames picks the key columns to return by name instead of by position.
	 */
	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		int result = -1;
		try {
			result = super.executeUpdate(sql, columnNames);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		boolean result = false;
		try {
			result = super.execute(sql, autoGeneratedKeys);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		boolean result = false;
		try {
			result = super.execute(sql, columnIndexes);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		boolean result = false;
		try {
			result = super.execute(sql, columnNames);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public int getResultSetHoldability() throws SQLException {
		// The real values are ResultSet.HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT, and
		// -1 is neither of them.
		int result = -1;
		try {
			result = super.getResultSetHoldability();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public boolean isClosed() throws SQLException {
		// The fallback is false, so a handled failure here reads the same as a statement that is
		// still open.
		boolean result = false;
		try {
			result = super.isClosed();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public void setPoolable(boolean poolable) throws SQLException {
		try {
			super.setPoolable(poolable);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	} 
	
	public boolean isPoolable() throws SQLException {
		boolean result = false;
		try {
			result = super.isPoolable();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	} 
	
	/**
	 * Asks the statement to close itself once every ResultSet that depends on it has been closed.
	 */
	public void closeOnCompletion() throws SQLException {
		try {
			super.closeOnCompletion();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	} 
	
	public boolean isCloseOnCompletion() throws SQLException {
		boolean result = false;
		try {
			result = super.isCloseOnCompletion();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;

	}
	
	/**
	 * Because of erasure the cast to T is unchecked, so nothing is checked inside this method. A
	 * wrong type shows up as ClassCastException where the caller uses the value, and a handled
	 * failure gives null.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		Object result = null;
		try {
			result = super.unwrap(iface);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return (T)result;
	} 
	
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		boolean result = false;
		try {
			result = super.isWrapperFor(iface);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	} 
	
	/**
	 * Declares parameter arg0 as OUT with the Types code arg1. This has to happen before execute,
	 * and the getters below read the value after execution.
	 */
	public void registerOutParameter(int arg0, int arg1) throws SQLException {
		try {
			super.registerOutParameter(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * arg2 is the scale, the number of digits after the decimal point, for NUMERIC or DECIMAL OUT
	 * parameters.
	 */
	public void registerOutParameter(int arg0, int arg1, int arg2)
			throws SQLException {
		try {
			super.registerOutParameter(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * Refers to the getter called most recently, so call it right after the getter whose value it
	 * qualifies. A getter that read SQL NULL returns 0, false or null, and only this call tells
	 * that apart from a real value.
	 */
	public boolean wasNull() throws SQLException {
		boolean result = false;
		try {
		    result = super.wasNull();
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public String getString(int arg0) throws SQLException {
		String result = null;
		try {
		    result = super.getString(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public boolean getBoolean(int arg0) throws SQLException {
		boolean result = false;
		try {
		    result = super.getBoolean(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public byte getByte(int arg0) throws SQLException {
		// The fallback of 0 is also what an SQL NULL reads as, so after a handled failure only
		// wasNull could tell the two apart, and wasNull itself falls back to false.
		byte result = 0;
		try {
		    result = super.getByte(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public short getShort(int arg0) throws SQLException {
		short result = 0;
		try {
		    result = super.getShort(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public int getInt(int arg0) throws SQLException {
		// Unlike getByte and getShort, which fall back to 0, this falls back to -1; a failed read
		// of an integer OUT parameter yields -1 if wrapError returns.
		int result = -1;
		try {
		    result = super.getInt(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public long getLong(int arg0) throws SQLException {
		long result = -1;
		try {
		    result = super.getLong(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public float getFloat(int arg0) throws SQLException {
		// The int literal -1 is widened to -1.0f; getDouble below falls back to -1.0 the same way.
		float result = -1;
		try {
		    result = super.getFloat(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public double getDouble(int arg0) throws SQLException {
		double result = -1;
		try {
		    result = super.getDouble(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * arg1 is the scale to round to. This form is deprecated in JDBC in favour of
	 * getBigDecimal(int), which keeps the value's own scale.
	 */
	public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException {
		BigDecimal result = null;
		try {
		    result = super.getBigDecimal(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public byte[] getBytes(int arg0) throws SQLException {
		byte[] result = null;
		try {
		    result = super.getBytes(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Date getDate(int arg0) throws SQLException {
		Date result = null;
		try {
		    result = super.getDate(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Time getTime(int arg0) throws SQLException {
		Time result = null;
		try {
		    result = super.getTime(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Timestamp getTimestamp(int arg0) throws SQLException {
		Timestamp result = null;
		try {
		    result = super.getTimestamp(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * The Java type of the result follows the SQL type the parameter was registered with through
	 * registerOutParameter.
	 */
	public Object getObject(int arg0) throws SQLException {
		Object result = null;
		try {
		    result = super.getObject(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public BigDecimal getBigDecimal(int arg0) throws SQLException {
		BigDecimal result = null;
		try {
		    result = super.getBigDecimal(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * arg1 maps SQL type names to Java classes, which is used for custom mapping of user-defined
	 * types.
	 */
	public Object getObject(int arg0, Map<String, Class<?>> arg1) throws SQLException {
		Object result = null;
		try {
		    result = super.getObject(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Ref getRef(int arg0) throws SQLException {
		Ref result = null;
		try {
		    result = super.getRef(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Blob getBlob(int arg0) throws SQLException {
		Blob result = null;
		try {
		    result = super.getBlob(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Clob getClob(int arg0) throws SQLException {
		Clob result = null;
		try {
		    result = super.getClob(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Array getArray(int arg0) throws SQLException {
		Array result = null;
		try {
		    result = super.getArray(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * The time zone of arg1 is used to build the Date when the database value carries no zone of
	 * its own.
	 */
	public Date getDate(int arg0, Calendar arg1) throws SQLException {
		Date result = null;
		try {
		    result = super.getDate(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Time getTime(int arg0, Calendar arg1) throws SQLException {
		Time result = null;
		try {
		    result = super.getTime(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Timestamp getTimestamp(int arg0, Calendar arg1) throws SQLException {
		Timestamp result = null;
		try {
		    result = super.getTimestamp(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * arg2 is the fully qualified SQL type name, needed for user-defined and REF OUT parameters.
	 */
	public void registerOutParameter(int arg0, int arg1, String arg2)
			throws SQLException {
		try {
		    super.registerOutParameter(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * The named forms address the parameter by its name in the stored procedure instead of its
	 * position, and otherwise match the index forms above.
	 */
	public void registerOutParameter(String arg0, int arg1) throws SQLException {
		try {
		    super.registerOutParameter(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void registerOutParameter(String arg0, int arg1, int arg2) throws SQLException {
		try {
		    super.registerOutParameter(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void registerOutParameter(String arg0, int arg1, String arg2) throws SQLException {
		try {
		    super.registerOutParameter(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public URL getURL(int arg0) throws SQLException {
		URL result = null;
		try {
		    result = super.getURL(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public void setURL(String arg0, URL arg1) throws SQLException {
		try {
		    super.setURL(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * From here on the setters take a parameter name instead of an index; their forwarding and
	 * error routing are unchanged.
	 */
	public void setNull(String arg0, int arg1) throws SQLException {
		try {
		    super.setNull(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBoolean(String arg0, boolean arg1) throws SQLException {
		try {
		    super.setBoolean(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setByte(String arg0, byte arg1) throws SQLException {
		try {
		    super.setByte(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setShort(String arg0, short arg1) throws SQLException {
		try {
		    super.setShort(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setInt(String arg0, int arg1) throws SQLException {
		try {
		    super.setInt(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setLong(String arg0, long arg1) throws SQLException {
		try {
		    super.setLong(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setFloat(String arg0, float arg1) throws SQLException {
		try {
		    super.setFloat(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setDouble(String arg0, double arg1) throws SQLException {
		try {
		    super.setDouble(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBigDecimal(String arg0, BigDecimal arg1)
			throws SQLException {
		try {
		    super.setBigDecimal(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setString(String arg0, String arg1) throws SQLException {
		try {
		    super.setString(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBytes(String arg0, byte[] arg1) throws SQLException {
		try {
		    super.setBytes(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setDate(String arg0, Date arg1) throws SQLException {
		try {
		    super.setDate(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setTime(String arg0, Time arg1) throws SQLException {
		try {
		    super.setTime(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}		
	}
	
	public void setTimestamp(String arg0, Timestamp arg1) throws SQLException {
		try {
		    super.setTimestamp(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}		
	}
	
	public void setAsciiStream(String arg0, InputStream arg1, int arg2)
			throws SQLException {
		try {
		    super.setAsciiStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}		
	}
	
	public void setBinaryStream(String arg0, InputStream arg1, int arg2)
			throws SQLException {
		try {
		    super.setBinaryStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}				
	}
	
	/**
	 * arg2 is the target Types code and arg3 is the scale or length, with the same meaning as
	 * scaleOrLength in the index form.
	 */
	public void setObject(String arg0, Object arg1, int arg2, int arg3)
			throws SQLException {
		try {
		    super.setObject(arg0, arg1, arg2, arg3);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}						
	}
	
	public void setObject(String arg0, Object arg1, int arg2) throws SQLException {
		try {
		    super.setObject(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}								
	}
	
	public void setObject(String arg0, Object arg1) throws SQLException {
		try {
		    super.setObject(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}										
	}
	
	public void setCharacterStream(String arg0, Reader arg1, int arg2)
			throws SQLException {
		try {
		    super.setCharacterStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}												
	}
	
	public void setDate(String arg0, Date arg1, Calendar arg2)
			throws SQLException {
		try {
		    super.setDate(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}														
	}
	
	public void setTime(String arg0, Time arg1, Calendar arg2)
			throws SQLException {
		try {
		    super.setTime(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}																
	}
	
	public void setTimestamp(String arg0, Timestamp arg1, Calendar arg2)
			throws SQLException {
		try {
		    super.setTimestamp(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}																		
	}
	
	public void setNull(String arg0, int arg1, String arg2) throws SQLException {
		try {
		    super.setNull(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}																		
	}
	
	public String getString(String arg0) throws SQLException {
		// The named getters read OUT parameters by name after execution; each one falls back to
		// the same value as its index counterpart.
		String result = null;
		try {
			result = super.getString(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public boolean getBoolean(String arg0) throws SQLException {
		boolean result = false;
		try {
			result = super.getBoolean(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public byte getByte(String arg0) throws SQLException {
		byte result = 0;
		try {
			result = super.getByte(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public short getShort(String arg0) throws SQLException {
		short result = 0;
		try {
			result = super.getShort(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public int getInt(String arg0) throws SQLException {
		// Falls back to -1, matching getInt(int), while the byte and short getters by name fall
		// back to 0.
		int result = -1;
		try {
			result = super.getInt(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public long getLong(String arg0) throws SQLException {
		long result = -1;
		try {
			result = super.getLong(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public float getFloat(String arg0) throws SQLException {
		float result = -1;
		try {
			result = super.getFloat(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public double getDouble(String arg0) throws SQLException {
		double result = -1;
		try {
			result = super.getDouble(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;		
	}
	
	public byte[] getBytes(String arg0) throws SQLException {
		byte[] result = null;
		try {
			result = super.getBytes(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;		
	}
	
	public Date getDate(String arg0) throws SQLException {
		Date result = null;
		try {
			result = super.getDate(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;		
	}
	
	public Time getTime(String arg0) throws SQLException {
		Time result = null;
		try {
			result = super.getTime(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;		
	}
	
	public Timestamp getTimestamp(String arg0) throws SQLException {
		Timestamp result = null;
		try {
			result = super.getTimestamp(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;		
	}
	
	public Object getObject(String arg0) throws SQLException {
		Object result = null;
		try {
			result = super.getObject(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public BigDecimal getBigDecimal(String arg0) throws SQLException {
		BigDecimal result = null;
		try {
			result = super.getBigDecimal(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Object getObject(String arg0, Map<String, Class<?>> arg1) throws SQLException {
		Object result = null;
		try {
			result = super.getObject(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Ref getRef(String arg0) throws SQLException {
		Ref result = null;
		try {
			result = super.getRef(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Blob getBlob(String arg0) throws SQLException {
		Blob result = null;
		try {
			result = super.getBlob(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Clob getClob(String arg0) throws SQLException {
		Clob result = null;
		try {
			result = super.getClob(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Array getArray(String arg0) throws SQLException {
		Array result = null;
		try {
			result = super.getArray(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Date getDate(String arg0, Calendar arg1) throws SQLException {
		Date result = null;
		try {
			result = super.getDate(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Time getTime(String arg0, Calendar arg1) throws SQLException {
		Time result = null;
		try {
			result = super.getTime(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Timestamp getTimestamp(String arg0, Calendar arg1) throws SQLException {
		Timestamp result = null;
		try {
			result = super.getTimestamp(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public URL getURL(String arg0) throws SQLException {
		URL result = null;
		try {
			result = super.getURL(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * Reads a ROWID OUT parameter; null is both the SQL NULL reading and the fallback.
	 */
	public RowId getRowId(int arg0) throws SQLException {
		RowId result = null;
		try {
			result = super.getRowId(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public RowId getRowId(String arg0) throws SQLException {
		RowId result = null;
		try {
			result = super.getRowId(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public void setRowId(String arg0, RowId arg1) throws SQLException {
		try {
			super.setRowId(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setNString(String arg0, String arg1) throws SQLException {
		try {
			super.setNString(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setNCharacterStream(String arg0, Reader arg1, long arg2)
			throws SQLException {
		try {
			super.setNCharacterStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setNClob(String arg0, NClob arg1) throws SQLException {
		try {
			super.setNClob(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setClob(String arg0, Reader arg1, long arg2) throws SQLException {
		try {
			super.setClob(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBlob(String arg0, InputStream arg1, long arg2)
			throws SQLException {
		try {
			super.setBlob(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setNClob(String arg0, Reader arg1, long arg2) throws SQLException {
		try {
			super.setNClob(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * National-character large object form; null covers both SQL NULL and a handled failure.
	 */
	public NClob getNClob(int arg0) throws SQLException {
		NClob result = null;
		try {
			result = super.getNClob(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public NClob getNClob(String arg0) throws SQLException {
		NClob result = null;
		try {
			result = super.getNClob(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public void setSQLXML(String arg0, SQLXML arg1) throws SQLException {
		try {
			super.setSQLXML(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * Reads an XML OUT parameter as SQLXML; null is also the fallback.
	 */
	public SQLXML getSQLXML(int arg0) throws SQLException {
		SQLXML result = null;
		try {
			result = super.getSQLXML(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public SQLXML getSQLXML(String arg0) throws SQLException {
		SQLXML result = null;
		try {
			result = super.getSQLXML(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * National-character counterpart of getString, read from NCHAR, NVARCHAR or LONGNVARCHAR
	 * parameters.
	 */
	public String getNString(int arg0) throws SQLException {
		String result = null;
		try {
			result = super.getNString(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public String getNString(String arg0) throws SQLException {
		String result = null;
		try {
			result = super.getNString(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;		
	}
	
	public Reader getNCharacterStream(int arg0) throws SQLException {
		Reader result = null;
		try {
			result = super.getNCharacterStream(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Reader getNCharacterStream(String arg0) throws SQLException {
		Reader result = null;
		try {
			result = super.getNCharacterStream(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * The Reader from the superclass is returned as is, so reads from it after this call do not
	 * pass through the handler.
	 */
	public Reader getCharacterStream(int arg0) throws SQLException {
		Reader result = null;
		try {
			result = super.getCharacterStream(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	public Reader getCharacterStream(String arg0) throws SQLException {
		Reader result = null;
		try {
			result = super.getCharacterStream(arg0);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return result;
	}
	
	/**
	 * Named counterpart of setBlob(int, Blob); it binds an existing Blob instead of a stream.
	 */
	public void setBlob(String arg0, Blob arg1) throws SQLException {
		try {
			super.setBlob(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setClob(String arg0, Clob arg1) throws SQLException {
		try {
			super.setClob(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	
	/**
	 * Named long-length form, for stream sizes that do not fit in an int.
	 */
	public void setAsciiStream(String arg0, InputStream arg1, long arg2)
			throws SQLException {
		try {
			super.setAsciiStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBinaryStream(String arg0, InputStream arg1, long arg2)
			throws SQLException {
		try {
			super.setBinaryStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setCharacterStream(String arg0, Reader arg1, long arg2)
			throws SQLException {
		try {
			super.setCharacterStream(arg0, arg1, arg2);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * Named form with no length; the stream is read until it ends.
	 */
	public void setAsciiStream(String arg0, InputStream arg1) throws SQLException {
		try {
			super.setAsciiStream(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBinaryStream(String arg0, InputStream arg1) throws SQLException {
		try {
			super.setBinaryStream(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setCharacterStream(String arg0, Reader arg1) throws SQLException {
		try {
			super.setCharacterStream(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setNCharacterStream(String arg0, Reader arg1) throws SQLException {
		try {
			super.setNCharacterStream(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setClob(String arg0, Reader arg1) throws SQLException {
		try {
			super.setClob(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setBlob(String arg0, InputStream arg1) throws SQLException {
		try {
			super.setBlob(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	public void setNClob(String arg0, Reader arg1) throws SQLException {
		try {
			super.setNClob(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
	}
	
	/**
	 * arg1 is the Java class to convert the OUT value to. As with unwrap, the cast to T is
	 * unchecked here, so a mismatch surfaces at the caller's use and a handled failure gives null.
	 */
	public <T> T getObject(int arg0, Class<T> arg1) throws SQLException {
		Object result = null;
		try {
			result = super.getObject(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return (T)result;
	}
	
	/**
	 * Named counterpart of the Class-typed getObject above, with the same unchecked cast and null
	 * fallback.
	 */
	public <T> T getObject(String arg0, Class<T> arg1) throws SQLException {
		Object result = null;
		try {
			result = super.getObject(arg0, arg1);
		} catch(Throwable e) {
		    ExceptionHandler.wrapError(this.getTxcConnection(), e);
		}
		return (T)result;
	}
}
