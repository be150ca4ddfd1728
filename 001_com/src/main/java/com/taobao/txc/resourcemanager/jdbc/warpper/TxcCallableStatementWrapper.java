/*
 * Wraps every JDBC callable-statement operation so that any failure goes through one shared
 * exception handler. Each override calls the same-signature method of TxcCallableStatement inside
 * a try block, catches Throwable, and passes it to ExceptionHandler.handleException together with
 * the connection returned by getTxcConnection. Methods that return a value first set a local to a
 * fallback (null, false, 0 or -1), and that fallback reaches the caller only when the handler
 * returns instead of throwing. The class keeps no state of its own, so binding, execution and
 * out-parameter reads behave exactly as in the parent.
 */
package com.taobao.txc.resourcemanager.jdbc.warpper;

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
 * Adds no fields and no new methods. The only difference from the parent is how an exception
 * leaves each call, so a maintainer changing binding or execution logic must do it in
 * TxcCallableStatement, not here.
 */
public class TxcCallableStatementWrapper extends TxcCallableStatement
{
	/**
	 * The three arguments go unchanged to the parent constructor. Every catch block below later
	 * gets its connection through getTxcConnection, not through a field of this class, so whatever
	 * the parent keeps from conn is what the handler receives.
	 */
	public TxcCallableStatementWrapper(Statement st, ITxcConnection conn, String sql) 
	{
		super(st, conn, sql);
	}

	/**
	 * Under the JDBC contract a successful executeQuery never returns null, so a null from this
	 * method can only come from a failure the handler chose not to rethrow. The ResultSet is the
	 * parent's object, returned as is, so calls made on it later are not covered by these catch
	 * blocks.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException 
	{
		// Pre-set so the method still has a value to return when the handler returns normally
		// instead of throwing.
		ResultSet ret = null;
		try
		{
			ret = super.executeQuery();
		}
		catch(Throwable e)
		{
			// Catching Throwable rather than SQLException sends runtime exceptions and errors from
			// the parent or driver to the handler too. Anything the handler throws propagates to
			// the caller; if it returns, control falls through to the return below.
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * A successful JDBC executeUpdate returns a row count or 0, never a negative number, so the -1
	 * start value marks a handled failure. Example: an UPDATE touching three rows returns 3, and a
	 * failed one whose exception the handler swallows returns -1.
	 */
	@Override
	public int executeUpdate() throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.executeUpdate();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Void setters have no fallback to return. If the handler returns, the call ends quietly and
	 * the caller gets no signal of the failure beyond what the handler itself does.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException 
	{
		try
		{
			super.setNull(parameterIndex, sqlType);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * parameterIndex is 1-based under JDBC. An index of 0 or past the last placeholder is rejected
	 * by the parent or driver, and that exception takes the same route through the handler as any
	 * other.
	 */
	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException 
	{
		try
		{
			super.setBoolean(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	/**
	 * Same delegation pattern as every indexed setter: the value is forwarded untouched, with no
	 * range check or conversion in this class.
	 */
	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException 
	{
		try
		{
			super.setByte(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException 
	{
		try
		{
			super.setShort(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * No widening or narrowing happens here; the int reaches the parent's setInt exactly as given.
	 */
	@Override
	public void setInt(int parameterIndex, int x) throws SQLException 
	{
		try
		{
			super.setInt(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException 
	{
		try
		{
			super.setLong(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException 
	{
		try
		{
			super.setFloat(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException 
	{
		try
		{
			super.setDouble(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * A null BigDecimal is passed straight to the parent; how SQL NULL is bound from it is left to
	 * the parent and driver.
	 */
	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException 
	{
		try
		{
			super.setBigDecimal(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * The string reaches the parent as is, including null and the empty string; no trimming or
	 * escaping happens in this class.
	 */
	@Override
	public void setString(int parameterIndex, String x) throws SQLException 
	{
		try
		{
			super.setString(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * The array reference goes to the parent unchanged. This class neither inspects nor copies its
	 * contents.
	 */
	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException 
	{
		try
		{
			super.setBytes(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Binds a java.sql.Date without a Calendar; the three-argument overload further down delegates
	 * to its own parent overload rather than to this one.
	 */
	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException 
	{
		try
		{
			super.setDate(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException 
	{
		try
		{
			super.setTime(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException 
	{
		try
		{
			super.setTimestamp(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * The int-length stream setters and the long-length ones further down are separate overloads,
	 * and each forwards to the parent overload of the same signature, so an int length is never
	 * widened to long in this class.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException 
	{
		try
		{
			super.setAsciiStream(parameterIndex, x, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * setUnicodeStream is deprecated in java.sql.PreparedStatement but is still forwarded like
	 * every other setter; whether the parent supports it decides what reaches the handler.
	 */
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException 
	{
		try
		{
			super.setUnicodeStream(parameterIndex, x, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * The stream is handed over without being read or closed here; reading it, and the meaning of
	 * length, belong to the parent.
	 */
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException 
	{
		try
		{
			super.setBinaryStream(parameterIndex, x, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Under JDBC this drops all currently bound parameter values. A failure here goes to the
	 * handler and, if it returns, earlier bindings may still be held by the parent.
	 */
	@Override
	public void clearParameters() throws SQLException 
	{
		try
		{
			super.clearParameters();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * The three setObject overloads by index each call their own parent overload directly; none
	 * goes through another override in this class, so changing one leaves the others unaffected.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException 
	{
		try
		{
			super.setObject(parameterIndex, x, targetSqlType);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException 
	{
		try
		{
			super.setObject(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * JDBC execute returns true when the first result is a ResultSet and false when it is an
	 * update count or there is no result. The false fallback therefore reads the same as an
	 * execute that produced no result set.
	 */
	@Override
	public boolean execute() throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.execute();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Adds the currently bound parameter set to the parent's batch. If the handler returns after a
	 * failure, the caller cannot tell from the void return whether the set was queued.
	 */
	@Override
	public void addBatch() throws SQLException 
	{
		try
		{
			super.addBatch();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Character stream with an int length; the long-length and no-length variants appear later and
	 * each maps to its own parent overload.
	 */
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException 
	{
		try
		{
			super.setCharacterStream(parameterIndex, reader, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException 
	{
		try
		{
			super.setRef(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Blob, Clob and Array setters forward the JDBC objects unchanged; their lifecycle remains
	 * with the caller and the parent.
	 */
	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException 
	{
		try
		{
			super.setBlob(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException 
	{
		try
		{
			super.setClob(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException 
	{
		try
		{
			super.setArray(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * JDBC allows getMetaData to return null when metadata is not available before execution, so a
	 * null here has two possible sources: the parent's own answer or a handled failure.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException 
	{
		ResultSetMetaData ret = null;
		try
		{
			ret = super.getMetaData();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The Calendar supplies the time zone for building the SQL DATE under JDBC; it is passed
	 * through without being read or altered in this class.
	 */
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException 
	{
		try
		{
			super.setDate(parameterIndex, x, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException 
	{
		try
		{
			super.setTime(parameterIndex, x, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException 
	{
		try
		{
			super.setTimestamp(parameterIndex, x, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * The typeName form is the JDBC variant for user-defined and REF types; routing is identical
	 * to the two-argument setNull.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException 
	{
		try
		{
			super.setNull(parameterIndex, sqlType, typeName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException 
	{
		try
		{
			super.setURL(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Null fallback, as with getMetaData; the returned ParameterMetaData is the parent's object
	 * and later calls on it do not pass through these catch blocks.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException 
	{
		ParameterMetaData ret = null;
		try
		{
			ret = super.getParameterMetaData();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * RowId, NString and NClob setters come from the JDBC 4.0 additions to PreparedStatement and
	 * follow the same try-delegate-handle shape.
	 */
	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException 
	{
		try
		{
			super.setRowId(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException 
	{
		try
		{
			super.setNString(parameterIndex, value);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * long length variant; the no-length setNCharacterStream further down is a distinct parent
	 * call.
	 */
	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException 
	{
		try
		{
			super.setNCharacterStream(parameterIndex, value, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException 
	{
		try
		{
			super.setNClob(parameterIndex, value);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Clob from a Reader with a length; the Reader is not consumed here, only forwarded.
	 */
	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException 
	{
		try
		{
			super.setClob(parameterIndex, reader, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException 
	{
		try
		{
			super.setBlob(parameterIndex, inputStream, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException 
	{
		try
		{
			super.setNClob(parameterIndex, reader, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * The SQLXML object is forwarded as is; JDBC expects it to have been written before being
	 * bound, a rule this class does not check.
	 */
	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException 
	{
		try
		{
			super.setSQLXML(parameterIndex, xmlObject);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * scaleOrLength is forwarded unchanged; under JDBC it is a scale for DECIMAL or NUMERIC
	 * targets and a length for stream or reader values.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException 
	{
		try
		{
			super.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * long-length counterpart of the int-length setAsciiStream above; both stay separate all the
	 * way to the parent.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException 
	{
		try
		{
			super.setAsciiStream(parameterIndex, x, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException 
	{
		try
		{
			super.setBinaryStream(parameterIndex, x, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException 
	{
		try
		{
			super.setCharacterStream(parameterIndex, reader, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * The no-length stream setters leave it to the parent and driver to read until end of stream;
	 * this class only forwards the stream reference.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException 
	{
		try
		{
			super.setAsciiStream(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException 
	{
		try
		{
			super.setBinaryStream(parameterIndex, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException 
	{
		try
		{
			super.setCharacterStream(parameterIndex, reader);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException 
	{
		try
		{
			super.setNCharacterStream(parameterIndex, value);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Clob from a Reader without a length; delegates to the matching two-argument parent overload,
	 * not to the three-argument one.
	 */
	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException 
	{
		try
		{
			super.setClob(parameterIndex, reader);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException 
	{
		try
		{
			super.setBlob(parameterIndex, inputStream);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException 
	{
		try
		{
			super.setNClob(parameterIndex, reader);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * The JDBC contract marks the String-taking execute methods as not meant for a
	 * PreparedStatement or CallableStatement. Whatever the parent does with them, success or
	 * exception, passes through this wrapper the same way as the no-argument forms.
	 */
	@Override
	public ResultSet executeQuery(String sql) throws SQLException 
	{
		ResultSet ret = null;
		try
		{
			ret = super.executeQuery(sql);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Same -1 fallback as the no-argument executeUpdate, so a caller cannot tell which overload
	 * failed from the return value alone.
	 */
	@Override
	public int executeUpdate(String sql) throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.executeUpdate(sql);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * A failing close is also routed to the handler. If the handler returns, the caller sees close
	 * complete normally, whatever state the parent is left in.
	 */
	@Override
	public void close() throws SQLException 
	{
		try
		{
			super.close();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * JDBC uses 0 to mean no limit on field size, so the -1 fallback is not a valid limit and
	 * marks a handled failure.
	 */
	@Override
	public int getMaxFieldSize() throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.getMaxFieldSize();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The limit goes to the parent as given; JDBC rejects negative values, and any such rejection
	 * comes back through the handler.
	 */
	@Override
	public void setMaxFieldSize(int max) throws SQLException 
	{
		try
		{
			super.setMaxFieldSize(max);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * As with getMaxFieldSize, 0 means unlimited under JDBC, so -1 stands apart from every real
	 * setting.
	 */
	@Override
	public int getMaxRows() throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.getMaxRows();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public void setMaxRows(int max) throws SQLException 
	{
		try
		{
			super.setMaxRows(max);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the flag for JDBC escape-syntax processing; no SQL text is touched in this class.
	 */
	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException 
	{
		try
		{
			super.setEscapeProcessing(enable);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * 0 means no timeout under JDBC, so the -1 fallback differs from every value the parent can
	 * legally report.
	 */
	@Override
	public int getQueryTimeout() throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.getQueryTimeout();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * seconds is forwarded as is; JDBC requires it to be non-negative and any rejection comes back
	 * through the handler.
	 */
	@Override
	public void setQueryTimeout(int seconds) throws SQLException 
	{
		try
		{
			super.setQueryTimeout(seconds);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * JDBC intends cancel to be callable from another thread while a statement runs. This override
	 * adds no locking; it uses the same delegation and handler path as every other call.
	 */
	@Override
	public void cancel() throws SQLException 
	{
		try
		{
			super.cancel();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * JDBC returns null when there are no warnings, so the null fallback reads exactly like "no
	 * warnings" to the caller.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException 
	{
		SQLWarning ret = null;
		try
		{
			ret = super.getWarnings();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Clears the parent's warning chain; a later getWarnings then returns null until a new warning
	 * is recorded.
	 */
	@Override
	public void clearWarnings() throws SQLException 
	{
		try
		{
			super.clearWarnings();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setCursorName(String name) throws SQLException 
	{
		try
		{
			super.setCursorName(name);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	/**
	 * The false fallback again matches the JDBC answer for "no ResultSet as first result", so
	 * callers that branch on it take the update-count path after a handled failure.
	 */
	@Override
	public boolean execute(String sql) throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.execute(sql);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * JDBC returns null when the current result is an update count or there are no more results.
	 * The null fallback is indistinguishable from those cases.
	 */
	@Override
	public ResultSet getResultSet() throws SQLException 
	{
		ResultSet ret = null;
		try
		{
			ret = super.getResultSet();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Under JDBC, -1 means the current result is a ResultSet or there are no more results. The
	 * fallback takes the same value, so a handled failure looks like the end of results.
	 */
	@Override
	public int getUpdateCount() throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.getUpdateCount();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Together with getUpdateCount this drives the usual results loop: while (getMoreResults() ||
	 * getUpdateCount() != -1). If both calls fail and the handler returns, they yield false and -1
	 * and the loop ends.
	 */
	@Override
	public boolean getMoreResults() throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.getMoreResults();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * direction is one of FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN from java.sql.ResultSet;
	 * it is forwarded without validation here.
	 */
	@Override
	public void setFetchDirection(int direction) throws SQLException 
	{
		try
		{
			super.setFetchDirection(direction);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	/**
	 * The JDBC direction constants are 1000, 1001 and 1002, so the -1 fallback is never mistaken
	 * for a real direction.
	 */
	@Override
	public int getFetchDirection() throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.getFetchDirection();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * rows is a hint; JDBC treats 0 as "no hint", so -1 from getFetchSize below differs from every
	 * valid setting.
	 */
	@Override
	public void setFetchSize(int rows) throws SQLException 
	{
		try
		{
			super.setFetchSize(rows);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public int getFetchSize() throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.getFetchSize();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * JDBC concurrency constants are 1007 for read-only and 1008 for updatable; -1 matches
	 * neither.
	 */
	@Override
	public int getResultSetConcurrency() throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.getResultSetConcurrency();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Result-set type constants are 1003, 1004 and 1005 under JDBC, so the -1 fallback stands
	 * outside that range as well.
	 */
	@Override
	public int getResultSetType() throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.getResultSetType();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Adds raw SQL to the parent's batch; as with the other String-taking methods, what a callable
	 * statement does with it is up to the parent.
	 */
	@Override
	public void addBatch(String sql) throws SQLException 
	{
		try
		{
			super.addBatch(sql);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Empties the batch in the parent; a failure here, if handled without rethrowing, leaves the
	 * caller unsure whether queued commands remain.
	 */
	@Override
	public void clearBatch() throws SQLException 
	{
		try
		{
			super.clearBatch();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * JDBC executeBatch returns one entry per queued command, so a null result can only come from
	 * a handled failure; code that iterates the array must check for null. A BatchUpdateException
	 * carrying partial counts also reaches the handler as a plain Throwable.
	 */
	@Override
	public int[] executeBatch() throws SQLException 
	{
		int[] ret = null;
		try
		{
			ret = super.executeBatch();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Returns whatever the parent's getConnection gives back, which need not be the same object
	 * getTxcConnection returns to the catch blocks.
	 */
	@Override
	public Connection getConnection() throws SQLException 
	{
		Connection ret = null;
		try
		{
			ret = super.getConnection();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * current is one of the java.sql.Statement constants CLOSE_CURRENT_RESULT (1),
	 * KEEP_CURRENT_RESULT (2) or CLOSE_ALL_RESULTS (3), forwarded unchanged.
	 */
	@Override
	public boolean getMoreResults(int current) throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.getMoreResults(current);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The returned ResultSet of keys is the parent's object, returned as is; reads on it are
	 * outside these catch blocks.
	 */
	@Override
	public ResultSet getGeneratedKeys() throws SQLException 
	{
		ResultSet ret = null;
		try
		{
			ret = super.getGeneratedKeys();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.executeUpdate(sql, autoGeneratedKeys);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The column arrays in this and the following overloads are passed by reference to the parent,
	 * which decides how they select generated-key columns.
	 */
	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.executeUpdate(sql, columnIndexes);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.executeUpdate(sql, columnNames);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The execute overloads with key options share the false fallback and therefore the same
	 * ambiguity with "first result is not a ResultSet".
	 */
	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.execute(sql, autoGeneratedKeys);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.execute(sql, columnIndexes);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.execute(sql, columnNames);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Holdability constants are HOLD_CURSORS_OVER_COMMIT (1) and CLOSE_CURSORS_AT_COMMIT (2); -1
	 * matches neither.
	 */
	@Override
	public int getResultSetHoldability() throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.getResultSetHoldability();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * With a false fallback, a handled failure makes the statement report itself as open, which
	 * callers that skip close on true rely on.
	 */
	@Override
	public boolean isClosed() throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.isClosed();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException 
	{
		try
		{
			super.setPoolable(poolable);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * false fallback, so a handled failure reports the statement as not poolable.
	 */
	@Override
	public boolean isPoolable() throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.isPoolable();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * JDBC closeOnCompletion makes the statement close once all its dependent result sets close;
	 * this wrapper forwards the request and adds no tracking of its own.
	 */
	@Override
	public void closeOnCompletion() throws SQLException 
	{
		try
		{
			super.closeOnCompletion();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.isCloseOnCompletion();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * A successful JDBC unwrap never returns null; it throws when the interface is not supported.
	 * Here that exception goes to the handler, and if it returns the caller receives null, so the
	 * result needs a null check.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException 
	{
		T ret = null;
		try
		{
			ret = super.unwrap(iface);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The false fallback reads as "not a wrapper for iface", which callers often use to skip a
	 * following unwrap.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.isWrapperFor(iface);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * JDBC requires out parameters to be registered before execute; this class does not enforce
	 * that order, it only forwards each registration.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException 
	{
		try
		{
			super.registerOutParameter(parameterIndex, sqlType);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * scale matters for DECIMAL and NUMERIC out parameters under JDBC and is passed through
	 * unchanged.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException 
	{
		try
		{
			super.registerOutParameter(parameterIndex, sqlType, scale);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * wasNull refers to the last getter called on this statement. Its false fallback means a
	 * handled failure here reads as "the value was not SQL NULL".
	 */
	@Override
	public boolean wasNull() throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.wasNull();
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * JDBC returns null for an SQL NULL string, and the fallback is also null, so only wasNull can
	 * separate the two, and wasNull goes through the same handler.
	 */
	@Override
	public String getString(int parameterIndex) throws SQLException 
	{
		String ret = null;
		try
		{
			ret = super.getString(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException 
	{
		boolean ret = false;
		try
		{
			ret = super.getBoolean(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * getByte and getShort start from 0, which is also the JDBC value for SQL NULL, so a handled
	 * failure reads like a NULL out parameter unless wasNull is consulted.
	 */
	@Override
	public byte getByte(int parameterIndex) throws SQLException 
	{
		byte ret = 0;
		try
		{
			ret = super.getByte(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException 
	{
		short ret = 0;
		try
		{
			ret = super.getShort(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Unlike getByte and getShort, getInt starts from -1. Example: a NULL out parameter yields 0
	 * with wasNull true, while a failure the handler swallows yields -1.
	 */
	@Override
	public int getInt(int parameterIndex) throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.getInt(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Same -1 fallback as getInt, widened to long; real out values of -1 cannot be told apart from
	 * it.
	 */
	@Override
	public long getLong(int parameterIndex) throws SQLException 
	{
		long ret = -1;
		try
		{
			ret = super.getLong(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The float fallback is -1.0f and the double one below is -1.0, while JDBC reports SQL NULL as
	 * 0 for both.
	 */
	@Override
	public float getFloat(int parameterIndex) throws SQLException 
	{
		float ret = -1;
		try
		{
			ret = super.getFloat(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException 
	{
		double ret = -1;
		try
		{
			ret = super.getDouble(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The scale-taking getBigDecimal is deprecated in java.sql.CallableStatement but is still
	 * forwarded with the usual null fallback.
	 */
	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException 
	{
		BigDecimal ret = null;
		try
		{
			ret = super.getBigDecimal(parameterIndex, scale);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The byte array comes from the parent as is; null means either SQL NULL or a handled failure.
	 */
	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException 
	{
		byte[] ret = null;
		try
		{
			ret = super.getBytes(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException 
	{
		Date ret = null;
		try
		{
			ret = super.getDate(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException 
	{
		Time ret = null;
		try
		{
			ret = super.getTime(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException 
	{
		Timestamp ret = null;
		try
		{
			ret = super.getTimestamp(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The plain getObject leaves type mapping to the parent; the map-taking and Class-taking
	 * overloads below are separate parent calls.
	 */
	@Override
	public Object getObject(int parameterIndex) throws SQLException 
	{
		Object ret = null;
		try
		{
			ret = super.getObject(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException 
	{
		BigDecimal ret = null;
		try
		{
			ret = super.getBigDecimal(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The map of SQL type names to Java classes is passed through unchanged for custom type
	 * mapping.
	 */
	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException 
	{
		Object ret = null;
		try
		{
			ret = super.getObject(parameterIndex, map);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException 
	{
		Ref ret = null;
		try
		{
			ret = super.getRef(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException 
	{
		Blob ret = null;
		try
		{
			ret = super.getBlob(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException 
	{
		Clob ret = null;
		try
		{
			ret = super.getClob(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException 
	{
		Array ret = null;
		try
		{
			ret = super.getArray(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Calendar-taking getters use the Calendar's time zone under JDBC; it is forwarded untouched,
	 * like the setters' Calendar.
	 */
	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException 
	{
		Date ret = null;
		try
		{
			ret = super.getDate(parameterIndex, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException 
	{
		Time ret = null;
		try
		{
			ret = super.getTime(parameterIndex, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException 
	{
		Timestamp ret = null;
		try
		{
			ret = super.getTimestamp(parameterIndex, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * typeName is the JDBC form for user-defined and REF out parameters; it is forwarded without
	 * lookup here.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException 
	{
		try
		{
			super.registerOutParameter(parameterIndex, sqlType, typeName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * The named-parameter overloads from here on mirror the indexed ones above, with identical
	 * fallback values and handler routing.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException 
	{
		try
		{
			super.registerOutParameter(parameterName, sqlType);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException 
	{
		try
		{
			super.registerOutParameter(parameterName, sqlType, scale);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException 
	{
		try
		{
			super.registerOutParameter(parameterName, sqlType, typeName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException 
	{
		URL ret = null;
		try
		{
			ret = super.getURL(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Named setters forward the parameter name as given; name matching, including case rules,
	 * belongs to the parent and driver.
	 */
	@Override
	public void setURL(String parameterName, URL val) throws SQLException 
	{
		try
		{
			super.setURL(parameterName, val);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Named setNull follows the same void pattern: a handled failure returns quietly.
	 */
	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException 
	{
		try
		{
			super.setNull(parameterName, sqlType);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException 
	{
		try
		{
			super.setBoolean(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException 
	{
		try
		{
			super.setByte(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException 
	{
		try
		{
			super.setShort(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException 
	{
		try
		{
			super.setInt(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException 
	{
		try
		{
			super.setLong(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException 
	{
		try
		{
			super.setFloat(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException 
	{
		try
		{
			super.setDouble(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException 
	{
		try
		{
			super.setBigDecimal(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Same as the indexed setString: the value and the name go to the parent unchanged.
	 */
	@Override
	public void setString(String parameterName, String x) throws SQLException 
	{
		try
		{
			super.setString(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException 
	{
		try
		{
			super.setBytes(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException 
	{
		try
		{
			super.setDate(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException 
	{
		try
		{
			super.setTime(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException 
	{
		try
		{
			super.setTimestamp(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * int-length stream setter by name; its long-length counterpart appears later and stays a
	 * separate parent call.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException 
	{
		try
		{
			super.setAsciiStream(parameterName, x, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException 
	{
		try
		{
			super.setBinaryStream(parameterName, x, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * As with the indexed forms, each named setObject overload calls only its own parent overload.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException 
	{
		try
		{
			super.setObject(parameterName, x, targetSqlType, scale);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException 
	{
		try
		{
			super.setObject(parameterName, x, targetSqlType);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException 
	{
		try
		{
			super.setObject(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException 
	{
		try
		{
			super.setCharacterStream(parameterName, reader, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException 
	{
		try
		{
			super.setDate(parameterName, x, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException 
	{
		try
		{
			super.setTime(parameterName, x, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException 
	{
		try
		{
			super.setTimestamp(parameterName, x, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException 
	{
		try
		{
			super.setNull(parameterName, sqlType, typeName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	/**
	 * Null fallback identical to the indexed getString, with the same overlap with SQL NULL.
	 */
	@Override
	public String getString(String parameterName) throws SQLException 
	{
		String ret = null;
		try
		{
			ret = super.getString(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * This getter returns straight from the try block instead of assigning ret; the false start
	 * value is reached only when the handler returns, so the outcome matches the other getters.
	 */
	@Override
	public boolean getBoolean(String parameterName) throws SQLException 
	{
		boolean ret = false;
		try
		{
			return super.getBoolean(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public byte getByte(String parameterName) throws SQLException 
	{
		byte ret = 0;
		try
		{
			ret = super.getByte(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public short getShort(String parameterName) throws SQLException 
	{
		short ret = 0;
		try
		{
			ret = super.getShort(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Named getInt keeps the -1 fallback, so a NULL out parameter read by name still gives 0, not
	 * -1.
	 */
	@Override
	public int getInt(String parameterName) throws SQLException 
	{
		int ret = -1;
		try
		{
			ret = super.getInt(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public long getLong(String parameterName) throws SQLException 
	{
		long ret = -1;
		try
		{
			ret = super.getLong(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public float getFloat(String parameterName) throws SQLException 
	{
		float ret = -1;
		try
		{
			ret = super.getFloat(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public double getDouble(String parameterName) throws SQLException 
	{
		double ret = -1;
		try
		{
			ret = super.getDouble(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Named byte-array, date, time and timestamp getters all start from null and behave like their
	 * indexed forms.
	 */
	@Override
	public byte[] getBytes(String parameterName) throws SQLException 
	{
		byte[] ret = null;
		try
		{
			ret = super.getBytes(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Date getDate(String parameterName) throws SQLException 
	{
		Date ret = null;
		try
		{
			ret = super.getDate(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Time getTime(String parameterName) throws SQLException 
	{
		Time ret = null;
		try
		{
			ret = super.getTime(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException 
	{
		Timestamp ret = null;
		try
		{
			ret = super.getTimestamp(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Object getObject(String parameterName) throws SQLException 
	{
		Object ret = null;
		try
		{
			ret = super.getObject(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException 
	{
		BigDecimal ret = null;
		try
		{
			ret = super.getBigDecimal(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Map-taking getObject by name; the map is not read in this class.
	 */
	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException 
	{
		Object ret = null;
		try
		{
			ret = super.getObject(parameterName, map);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException 
	{
		Ref ret = null;
		try
		{
			ret = super.getRef(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException 
	{
		Blob ret = null;
		try
		{
			ret = super.getBlob(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException 
	{
		Clob ret = null;
		try
		{
			ret = super.getClob(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Array getArray(String parameterName) throws SQLException 
	{
		Array ret = null;
		try
		{
			ret = super.getArray(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException 
	{
		Date ret = null;
		try
		{
			ret = super.getDate(parameterName, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException 
	{
		Time ret = null;
		try
		{
			ret = super.getTime(parameterName, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException 
	{
		Timestamp ret = null;
		try
		{
			ret = super.getTimestamp(parameterName, cal);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public URL getURL(String parameterName) throws SQLException 
	{
		URL ret = null;
		try
		{
			ret = super.getURL(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * RowId getters start from null; JDBC also returns null for an SQL NULL RowId.
	 */
	@Override
	public RowId getRowId(int parameterIndex) throws SQLException 
	{
		RowId ret = null;
		try
		{
			ret = super.getRowId(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException
	{
		RowId ret = null;
		try
		{
			ret = super.getRowId(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Named RowId, NString and NClob setters follow the JDBC 4.0 signatures with the same void
	 * delegation.
	 */
	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException 
	{
		try
		{
			super.setRowId(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setNString(String parameterName, String value) throws SQLException 
	{
		try
		{
			super.setNString(parameterName, value);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException 
	{
		try
		{
			super.setNCharacterStream(parameterName, value, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException 
	{
		try
		{
			super.setNClob(parameterName, value);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException 
	{
		try
		{
			super.setClob(parameterName, reader, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException 
	{
		try
		{
			super.setBlob(parameterName, inputStream, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException 
	{
		try
		{
			super.setNClob(parameterName, reader, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	/**
	 * NClob getters return the parent's object as is; reads on the returned NClob are outside
	 * these catch blocks.
	 */
	@Override
	public NClob getNClob(int parameterIndex) throws SQLException 
	{
		NClob ret = null;
		try
		{
			ret = super.getNClob(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException 
	{
		NClob ret = null;
		try
		{
			ret = super.getNClob(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException 
	{
		try
		{
			super.setSQLXML(parameterName, xmlObject);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	/**
	 * SQLXML getters use a null fallback; the returned object is the parent's and is not wrapped.
	 */
	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException 
	{
		SQLXML ret = null;
		try
		{
			ret = super.getSQLXML(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException 
	{
		SQLXML ret = null;
		try
		{
			ret = super.getSQLXML(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * NString getters by index and by name share the same null fallback and overlap with SQL NULL.
	 */
	@Override
	public String getNString(int parameterIndex) throws SQLException 
	{
		String ret = null;
		try
		{
			ret = super.getNString(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public String getNString(String parameterName) throws SQLException 
	{
		String ret = null;
		try
		{
			ret = super.getNString(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The Reader returned is the parent's object as is, so an IOException raised later while
	 * reading it does not pass through ExceptionHandler.
	 */
	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException 
	{
		Reader ret = null;
		try
		{
			ret = super.getNCharacterStream(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException 
	{
		Reader ret = null;
		try
		{
			ret = super.getNCharacterStream(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException 
	{
		Reader ret = null;
		try
		{
			ret = super.getCharacterStream(parameterIndex);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException 
	{
		Reader ret = null;
		try
		{
			ret = super.getCharacterStream(parameterName);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Named Blob and Clob setters forward the JDBC objects unchanged, as the indexed ones do.
	 */
	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException 
	{
		try
		{
			super.setBlob(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException 
	{
		try
		{
			super.setClob(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * long-length stream setters by name; each maps to the parent overload with the same parameter
	 * types.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException 
	{
		try
		{
			super.setAsciiStream(parameterName, x, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException 
	{
		try
		{
			super.setBinaryStream(parameterName, x, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException 
	{
		try
		{
			super.setCharacterStream(parameterName, reader, length);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * No-length stream setters by name leave it to the parent to read until end of stream.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException 
	{
		try
		{
			super.setAsciiStream(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException 
	{
		try
		{
			super.setBinaryStream(parameterName, x);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException 
	{
		try
		{
			super.setCharacterStream(parameterName, reader);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException 
	{
		try
		{
			super.setNCharacterStream(parameterName, value);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException 
	{
		try
		{
			super.setClob(parameterName, reader);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException 
	{
		try
		{
			super.setBlob(parameterName, inputStream);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException 
	{
		try
		{
			super.setNClob(parameterName, reader);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
	}

	/**
	 * Class-typed getObject from JDBC 4.1. The T-typed null fallback is the only possible default
	 * for a generic return, so even a requested type that maps to a primitive yields null on a
	 * handled failure.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException 
	{
		T ret = null;
		try
		{
			ret = super.getObject(parameterIndex, type);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Named form of the Class-typed getter, with the same null fallback and delegation.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException 
	{
		T ret = null;
		try
		{
			ret = super.getObject(parameterName, type);
		}
		catch(Throwable e)
		{
			ExceptionHandler.handleException(this.getTxcConnection(), e);
		}
		return ret;
	}
}
