/*
 * Puts an exception-routing layer over TxcCallableStatement for callable statements. Each override
 * forwards its arguments to the superclass method with the same signature and passes back that
 * method's result unchanged when it succeeds. The overrides cover parameter setters, execution,
 * statement settings, batches and OUT-parameter getters. Only SQLException and its subclasses are
 * caught; they go to ExceptionHandler.handleException together with the connection that
 * getTxcConnection() reports, while unchecked exceptions pass through untouched. No fields are
 * added, so any state carried between calls lives in TxcCallableStatement and the statement it
 * wraps. Calls follow the usual JDBC order for callable statements: bind or register parameters,
 * execute, then read results or OUT values.
 */
package com.taobao.txc.exception;

import com.taobao.txc.resourcemanager.jdbc.TxcCallableStatement;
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
import java.util.Map;

/**
 * Wraps a callable statement so that every JDBC call goes through the superclass and any
 * SQLException it raises is passed to ExceptionHandler.handleException. The same try/catch shape repeats
 * in every override. Whatever handle does decides whether the caller sees an exception. If handle
 * returns without throwing, the method carries on with the default value its local variable was
 * given before the call. So each default below is what a caller gets back after a handled failure,
 * and it must stay a value callers can tell apart, or at least live with.
 */
public class SafeCallableStatement extends TxcCallableStatement {

    /**
     * The statement, connection and SQL text go to TxcCallableStatement unchanged. This class keeps no
     * state of its own, so every result comes from the superclass.
     */
    public SafeCallableStatement(Statement statement, ITxcConnection connection, String sql) {
        // The statement, connection and SQL text must reach the superclass first, because every
        // catch block later asks it for the connection through getTxcConnection() before calling
        // the handler.
        super(statement, connection, sql);
    }


    /**
     * Runs the prepared call and yields its ResultSet. After a handled failure the caller gets
     * null, so code that calls rs.next() at once fails with a NullPointerException instead of
     * seeing the SQL error.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        // Under the JDBC contract a successful executeQuery never returns null, so a null from
        // this method can only mean the handler absorbed an exception.
        ResultSet rs = null;
        try {
            rs = super.executeQuery();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return rs;
    }

    /**
     * Returns the row count of the prepared call. JDBC counts are zero or positive, so -1 marks a
     * handled failure. For example, an UPDATE matching no rows gives 0, not -1.
     */
    @Override
    public int executeUpdate() throws SQLException {
        // The -1 must stay negative; a 0 default would read as a real update that touched no rows.
        int result = -1;
        try {
            result = super.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Binds SQL NULL at a 1-based position. If the driver rejects the index or type and the
     * handler returns, the caller continues as though the bind had worked.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        try {
            super.setNull(parameterIndex, sqlType);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * A rejected bind, such as index 0 or one past the last placeholder, reaches the handler;
     * nothing comes back that tells the caller whether the value was stored.
     */
    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        try {
            super.setBoolean(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Same bind-and-route shape as the other setters; the byte is passed to the superclass without
     * being widened or checked here.
     */
    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        try {
            super.setByte(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Forwards the short unchanged; any range check against the target column is left to the
     * superclass and driver.
     */
    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        try {
            super.setShort(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * An int bind. If it fails and the handler returns, the placeholder may keep whatever value it
     * held from an earlier execution.
     */
    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        try {
            super.setInt(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Forwards the long to the superclass; a conversion failure in the driver becomes a
     * SQLException and goes to the handler.
     */
    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        try {
            super.setLong(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Float bind; the value is not rounded or converted here before it is handed on.
     */
    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        try {
            super.setFloat(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Double bind; the value is not rounded or converted here before it is handed on.
     */
    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        try {
            super.setDouble(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Forwards the BigDecimal reference as given, null included; how null is bound is decided by
     * the superclass.
     */
    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        try {
            super.setBigDecimal(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * The string, which may be null, goes to the superclass as is; no trimming or length check
     * happens at this layer.
     */
    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        try {
            super.setString(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * The array reference is passed on directly, so changes the caller makes to it before
     * execution may or may not be seen, depending on whether the superclass copies it.
     */
    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        try {
            super.setBytes(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Binds a java.sql.Date without a Calendar; any time-zone conversion is left to the
     * superclass.
     */
    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        try {
            super.setDate(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Binds a java.sql.Time without a Calendar; any time-zone conversion is left to the
     * superclass.
     */
    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        try {
            super.setTime(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Binds a java.sql.Timestamp without a Calendar; any time-zone conversion is left to the
     * superclass.
     */
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        try {
            super.setTimestamp(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * The int-length overload caps a stream at Integer.MAX_VALUE, 2147483647 bytes; the
     * long-length overload further down lifts that limit.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            super.setAsciiStream(parameterIndex, x, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * If the driver does not support this call, the SQLFeatureNotSupportedException it raises is a
     * SQLException subclass and is routed to the handler like any other failure.
     */
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            super.setUnicodeStream(parameterIndex, x, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Binary stream bind with an int length. The stream is handed over unread, so reading happens
     * when the superclass or driver consumes it.
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            super.setBinaryStream(parameterIndex, x, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Resets all bound values. After a handled failure the caller is not told whether earlier
     * bindings were cleared, so a following execute may still see them.
     */
    @Override
    public void clearParameters() throws SQLException {
        try {
            super.clearParameters();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * targetSqlType is a java.sql.Types code that tells the driver how to convert x; an
     * unsupported code fails in the superclass and is routed to the handler.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        try {
            super.setObject(parameterIndex, x, targetSqlType);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Without a target type, the SQL type is inferred from the Java class of x; a class that
     * cannot be mapped raises SQLException, which goes to the handler.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        try {
            super.setObject(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Returns true when the first result is a ResultSet. A handled failure yields false, the same
     * value JDBC uses for an update count or no result, so the caller goes on to getUpdateCount.
     */
    @Override
    public boolean execute() throws SQLException {
        // false was chosen over true so a failed call never sends the caller to getResultSet
        // expecting rows.
        boolean result = false;
        try {
            result = super.execute();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Adds the current parameter set to the batch. If this fails and the handler returns, that set
     * is simply absent from the later executeBatch and this method gives no sign of it.
     */
    @Override
    public void addBatch() throws SQLException {
        try {
            super.addBatch();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Reader-based bind with an int length; like the stream variants, it shares the
     * Integer.MAX_VALUE cap that the long overload removes.
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        try {
            super.setCharacterStream(parameterIndex, reader, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Ref bind; the reference is passed to the superclass unchanged.
     */
    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        try {
            super.setRef(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Blob bind from an existing Blob object; any stream-based binding is done by the overloads
     * further down.
     */
    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        try {
            super.setBlob(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Clob bind from an existing Clob object; the reader-based overloads handle raw character
     * data.
     */
    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        try {
            super.setClob(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Array bind; the java.sql.Array is normally created through the connection beforehand, and
     * this layer only forwards it.
     */
    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        try {
            super.setArray(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Describes the columns the call would return. JDBC lets a driver return null when it cannot
     * describe them, so here null has two causes: no metadata, or a handled failure.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        ResultSetMetaData metaData = null;
        try {
            metaData = super.getMetaData();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return metaData;
    }

    /**
     * The Calendar supplies the time zone used to build the stored date; a null Calendar is passed
     * on as is.
     */
    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        try {
            super.setDate(parameterIndex, x, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Calendar-aware time bind; the zone conversion itself is done below this layer.
     */
    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        try {
            super.setTime(parameterIndex, x, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Calendar-aware timestamp bind; the zone conversion itself is done below this layer.
     */
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        try {
            super.setTimestamp(parameterIndex, x, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * typeName names a user-defined or REF type for the NULL; drivers that ignore it for built-in
     * types still receive it here.
     */
    @Override
    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
        try {
            super.setNull(paramIndex, sqlType, typeName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * URL bind; a driver without DATALINK support reports that through SQLException, which this
     * method routes to the handler.
     */
    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        try {
            super.setURL(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Returns the number, types and modes of the placeholders; null after a handled failure, so
     * callers must null-check before calling getParameterCount.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        ParameterMetaData parameterMetaData = null;
        try {
            parameterMetaData = super.getParameterMetaData();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return parameterMetaData;
    }

    /**
     * RowId bind; passed through without inspection.
     */
    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        try {
            super.setRowId(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * National-character string bind; the value goes to the superclass as given.
     */
    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        try {
            super.setNString(parameterIndex, value);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Binds a national-character Reader with a long length; the Reader is consumed below this
     * layer, not here.
     */
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        try {
            super.setNCharacterStream(parameterIndex, value, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * NClob object bind, forwarded unchanged.
     */
    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        try {
            super.setNClob(parameterIndex, value);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Builds a CLOB parameter from a Reader with a long length; if the length is wrong, any
     * mismatch is found below this layer and routed to the handler.
     */
    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            super.setClob(parameterIndex, reader, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Builds a BLOB parameter from an InputStream with a long length; the stream is not read here.
     */
    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        try {
            super.setBlob(parameterIndex, inputStream, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Builds an NCLOB parameter from a Reader with a long length.
     */
    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            super.setNClob(parameterIndex, reader, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * SQLXML bind, forwarded unchanged.
     */
    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        try {
            super.setSQLXML(parameterIndex, xmlObject);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * scaleOrLength is the number of digits after the decimal point for DECIMAL and NUMERIC
     * targets, or the length for stream and reader values; it is passed through unchecked.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        try {
            super.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Long-length ASCII stream bind; 3000000000, for example, fits here but not in the int
     * overload above.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            super.setAsciiStream(parameterIndex, x, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Long-length binary stream bind, the counterpart of the int version above.
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            super.setBinaryStream(parameterIndex, x, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Long-length character stream bind, the counterpart of the int version above.
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            super.setCharacterStream(parameterIndex, reader, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Length-free ASCII stream bind; the driver reads until end of stream, which happens below
     * this layer.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            super.setAsciiStream(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Length-free binary stream bind; the driver reads until end of stream.
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            super.setBinaryStream(parameterIndex, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Length-free character stream bind; the Reader is read to its end below this layer.
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        try {
            super.setCharacterStream(parameterIndex, reader);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Length-free national-character stream bind; the Reader is read to its end below this layer.
     */
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        try {
            super.setNCharacterStream(parameterIndex, value);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Length-free CLOB bind from a Reader.
     */
    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            super.setClob(parameterIndex, reader);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Length-free BLOB bind from an InputStream.
     */
    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        try {
            super.setBlob(parameterIndex, inputStream);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Length-free NCLOB bind from a Reader.
     */
    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            super.setNClob(parameterIndex, reader);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * JDBC says PreparedStatement implementations reject the SQL-string execute methods with
     * SQLException. If the superclass does so, that exception reaches the handler and the caller
     * gets null.
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        ResultSet rs = null;
        try {
            rs = super.executeQuery(sql);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return rs;
    }

    /**
     * SQL-string update with the same -1 failure marker as the parameterised executeUpdate.
     */
    @Override
    public int executeUpdate(String sql) throws SQLException {
        int result = -1;
        try {
            result = super.executeUpdate(sql);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Releases the statement. A close failure is routed to the handler, and if the handler
     * returns, the caller cannot tell from this call whether resources were freed.
     */
    @Override
    public void close() throws SQLException {
        try {
            super.close();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * In JDBC, 0 means no column size limit, so a failure default of 0 would read as unlimited; -1
     * cannot be confused with that.
     */
    @Override
    public int getMaxFieldSize() throws SQLException {
        int result = -1;
        try {
            result = super.getMaxFieldSize();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * max is forwarded without a range check; a negative value rejected by the driver goes to the
     * handler.
     */
    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        try {
            super.setMaxFieldSize(max);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * 0 means no row limit in JDBC. The -1 default keeps a failed read apart from that; for
     * example, a real limit of 500 comes back as 500.
     */
    @Override
    public int getMaxRows() throws SQLException {
        int result = -1;
        try {
            result = super.getMaxRows();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Sets the row cap for later ResultSets; a rejected value is routed to the handler and the
     * previous cap presumably stays in force.
     */
    @Override
    public void setMaxRows(int max) throws SQLException {
        try {
            super.setMaxRows(max);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Toggles JDBC escape processing, such as {fn ...} and {call ...} syntax; for a prepared call
     * the SQL was already given at construction.
     */
    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            super.setEscapeProcessing(enable);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * A timeout of 0 means no limit in JDBC, so the -1 default cannot be mistaken for an unlimited
     * timeout.
     */
    @Override
    public int getQueryTimeout() throws SQLException {
        int result = -1;
        try {
            result = super.getQueryTimeout();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * seconds is forwarded unchanged; a negative value rejected by the driver ends up at the
     * handler.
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
     * Asks the driver to abort a running execution, usually from another thread; a cancel failure
     * is routed to the handler rather than thrown to that thread.
     */
    @Override
    public void cancel() throws SQLException {
        try {
            super.cancel();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * JDBC returns null when there are no warnings, so a handled failure here looks exactly like a
     * clean warning chain.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        SQLWarning warning = null;
        try {
            warning = super.getWarnings();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return warning;
    }

    /**
     * Clears the warning chain; if this fails and the handler returns, a later getWarnings may
     * still report old warnings.
     */
    @Override
    public void clearWarnings() throws SQLException {
        try {
            super.clearWarnings();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }

    }

    /**
     * Names the cursor for positioned updates; drivers without support report that through
     * SQLException, which is routed here.
     */
    @Override
    public void setCursorName(String name) throws SQLException {
        try {
            super.setCursorName(name);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * SQL-string execute. Its false default matches the JDBC value for an update count or no
     * result, as in the no-argument execute.
     */
    @Override
    public boolean execute(String sql) throws SQLException {
        boolean result = false;
        try {
            result = super.execute(sql);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * null is also the JDBC answer when the current result is an update count or there are no more
     * results, so a failure here is read as "no rows".
     */
    @Override
    public ResultSet getResultSet() throws SQLException {
        ResultSet rs = null;
        try {
            rs = super.getResultSet();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return rs;
    }

    /**
     * In JDBC, -1 means the current result is a ResultSet or there are no more results. The usual
     * loop stops when getMoreResults is false and getUpdateCount is -1, and those are exactly the
     * failure defaults, so a handled failure ends such a loop quietly.
     */
    @Override
    public int getUpdateCount() throws SQLException {
        int result = -1;
        try {
            result = super.getUpdateCount();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Moves to the next result and closes the current ResultSet. The failure default of false
     * means "update count or nothing left", so processing continues with getUpdateCount.
     */
    @Override
    public boolean getMoreResults() throws SQLException {
        boolean result = false;
        try {
            result = super.getMoreResults();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * direction is expected to be one of the ResultSet fetch constants FETCH_FORWARD,
     * FETCH_REVERSE or FETCH_UNKNOWN; other values are rejected below this layer.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        try {
            super.setFetchDirection(direction);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * The JDBC fetch-direction constants are 1000, 1001 and 1002, so -1 lies outside all of them
     * and marks a handled failure.
     */
    @Override
    public int getFetchDirection() throws SQLException {
        int result = -1;
        try {
            result = super.getFetchDirection();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * rows is a hint to the driver; 0 lets the driver choose, and a negative value is rejected
     * below this layer.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        try {
            super.setFetchSize(rows);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * 0 is a valid fetch-size hint meaning the driver decides, so the failure marker is -1 rather
     * than 0.
     */
    @Override
    public int getFetchSize() throws SQLException {
        int result = -1;
        try {
            result = super.getFetchSize();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * The real concurrency values are CONCUR_READ_ONLY (1007) and CONCUR_UPDATABLE (1008), so -1
     * cannot collide with them.
     */
    @Override
    public int getResultSetConcurrency() throws SQLException {
        int result = -1;
        try {
            result = super.getResultSetConcurrency();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * The real values are TYPE_FORWARD_ONLY (1003), TYPE_SCROLL_INSENSITIVE (1004) and
     * TYPE_SCROLL_SENSITIVE (1005); -1 flags a handled failure.
     */
    @Override
    public int getResultSetType() throws SQLException {
        int result = -1;
        try {
            result = super.getResultSetType();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Adds raw SQL to the batch. For a prepared call the superclass or driver may reject this, and
     * that rejection is routed to the handler like any other SQLException.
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
     * Empties the batch; a handled failure leaves the caller unsure whether queued entries will
     * still run.
     */
    @Override
    public void clearBatch() throws SQLException {
        try {
            super.clearBatch();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Returns one count per batched command. A BatchUpdateException is a SQLException subclass, so
     * it is caught here too. The partial counts it carries are not returned; the caller gets null.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        // null, not an empty array, so a caller that loops over results must null-check first. An
        // empty array would wrongly suggest an empty batch that ran.
        int[] results = null;
        try {
            results = super.executeBatch();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return results;
    }

    /**
     * null after a handled failure, even though the connection is still available to this class
     * through getTxcConnection() for error reporting.
     */
    @Override
    public Connection getConnection() throws SQLException {
        Connection result = null;
        try {
            result = super.getConnection();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * current says what happens to the open ResultSet: CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT
     * or CLOSE_ALL_RESULTS. false after a failure carries the same meaning as in the no-argument
     * version.
     */
    @Override
    public boolean getMoreResults(int current) throws SQLException {
        boolean result = false;
        try {
            result = super.getMoreResults(current);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Keys generated by the last execution. null after a handled failure, whereas JDBC gives an
     * empty ResultSet when there are simply no keys.
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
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
        int result = -1;
        try {
            result = super.executeUpdate(sql, autoGeneratedKeys);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * columnIndexes lists the 1-based columns whose generated values should be kept for
     * getGeneratedKeys.
     */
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

    /**
     * columnNames is the name-based counterpart of the columnIndexes overload above.
     */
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

    /**
     * Generated-keys variant of execute; a false result leads the caller to getUpdateCount, as
     * with the other execute overloads.
     */
    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        boolean result = false;
        try {
            result = super.execute(sql, autoGeneratedKeys);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Index-based generated-keys execute, with the same false failure default.
     */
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

    /**
     * Name-based generated-keys execute, with the same false failure default.
     */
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

    /**
     * Valid results are HOLD_CURSORS_OVER_COMMIT (1) and CLOSE_CURSORS_AT_COMMIT (2); -1 matches
     * neither.
     */
    @Override
    public int getResultSetHoldability() throws SQLException {
        int result = -1;
        try {
            result = super.getResultSetHoldability();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * false after a handled failure tells the caller the statement is open, so it may keep issuing
     * calls whose own failures then reach the handler one by one.
     */
    @Override
    public boolean isClosed() throws SQLException {
        boolean result = false;
        try {
            result = super.isClosed();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Gives a pooling hint to a statement pool; the flag is forwarded unchanged.
     */
    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        try {
            super.setPoolable(poolable);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * false after a failure reads as "not poolable", the choice that does not invite reuse of a
     * statement whose state could not be read.
     */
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

    /**
     * Makes the statement close itself once all its ResultSets are closed; if that request fails,
     * the statement stays open until closed explicitly.
     */
    @Override
    public void closeOnCompletion() throws SQLException {
        try {
            super.closeOnCompletion();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * false reads as "closes only on explicit close()", which is also what a failed read reports.
     */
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

    /**
     * Looks up a wrapped object of type iface. The (T) cast is unchecked because of erasure, so no
     * ClassCastException can come from this method; a wrong type would only fail at the caller's
     * assignment.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The result is held as Object, so the superclass return value, null included, passes
        // through the cast without conversion.
        Object result = null;
        try {
            result = super.unwrap(iface);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return (T) result;
    }

    /**
     * false after a handled failure reads as "does not wrap iface", so a caller that checks before
     * unwrapping will not go on to call unwrap.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        boolean result = false;
        try {
            result = super.isWrapperFor(iface);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Marks a 1-based parameter as OUT before execution. If this fails and the handler returns, a
     * later getter on that index may fail too and come back as its default.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        try {
            super.registerOutParameter(parameterIndex, sqlType);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * scale gives the number of digits after the decimal point for a DECIMAL or NUMERIC OUT value;
     * getBigDecimal reads it back with that scale.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        try {
            super.registerOutParameter(parameterIndex, sqlType, scale);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Reports whether the last OUT value read was SQL NULL. The false default means a caller
     * pairing getInt with wasNull would accept a failure's -1 as a real non-null value.
     */
    @Override
    public boolean wasNull() throws SQLException {
        boolean result = false;
        try {
            result = super.wasNull();
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * JDBC returns null for an SQL NULL OUT value, so here null can mean either NULL or a handled
     * failure; use wasNull to tell them apart only when that call itself succeeds.
     */
    @Override
    public String getString(int parameterIndex) throws SQLException {
        String result = null;
        try {
            result = super.getString(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * false is both the SQL NULL mapping and the failure default, so the two cannot be told apart
     * from the value.
     */
    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        boolean result = false;
        try {
            result = super.getBoolean(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Uses 0, unlike getInt's -1. 0 is also the JDBC value for SQL NULL, so a failed read looks
     * like a NULL byte.
     */
    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        byte result = 0;
        try {
            result = super.getByte(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Also defaults to 0, so a failed read matches both SQL NULL and a real zero.
     */
    @Override
    public short getShort(int parameterIndex) throws SQLException {
        short result = 0;
        try {
            result = super.getShort(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * -1 marks a failure, but a procedure can legitimately return -1; for example, an OUT value of
     * -1 and a handled failure produce the same int.
     */
    @Override
    public int getInt(int parameterIndex) throws SQLException {
        int result = -1;
        try {
            result = super.getInt(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * long counterpart of getInt; -1 widens to -1L.
     */
    @Override
    public long getLong(int parameterIndex) throws SQLException {
        long result = -1;
        try {
            result = super.getLong(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * The int literal -1 widens to -1.0f; it collides with a genuine -1.0 OUT value.
     */
    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        float result = -1;
        try {
            result = super.getFloat(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * -1 widens to -1.0 here, with the same collision as getFloat.
     */
    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        double result = -1;
        try {
            result = super.getDouble(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Reads a DECIMAL OUT value and sets it to scale digits after the point. For example, 3.14159
     * with scale 2 would be 3.14, with the rounding rule decided below this layer.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        BigDecimal result = null;
        try {
            result = super.getBigDecimal(parameterIndex, scale);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Returns the driver's byte array, or null on SQL NULL or after a handled failure.
     */
    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        byte[] result = null;
        try {
            result = super.getBytes(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Date OUT value without a Calendar; null covers both SQL NULL and a handled failure.
     */
    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        Date result = null;
        try {
            result = super.getDate(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Time OUT value without a Calendar; null covers both SQL NULL and a handled failure.
     */
    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        Time result = null;
        try {
            result = super.getTime(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Timestamp OUT value without a Calendar; null covers both SQL NULL and a handled failure.
     */
    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        Timestamp result = null;
        try {
            result = super.getTimestamp(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * The Java type is chosen by the driver from the registered SQL type; null covers both SQL
     * NULL and a handled failure.
     */
    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        Object result = null;
        try {
            result = super.getObject(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Unscaled BigDecimal read; the value keeps the scale the driver reports.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        BigDecimal result = null;
        try {
            result = super.getBigDecimal(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * map links SQL user-defined type names to Java classes for custom mapping; it is passed
     * through unchanged.
     */
    @Override
    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
        Object result = null;
        try {
            result = super.getObject(i, map);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * REF OUT value; null after a handled failure.
     */
    @Override
    public Ref getRef(int i) throws SQLException {
        Ref result = null;
        try {
            result = super.getRef(i);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * BLOB OUT value; null after a handled failure.
     */
    @Override
    public Blob getBlob(int i) throws SQLException {
        Blob result = null;
        try {
            result = super.getBlob(i);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * CLOB OUT value; null after a handled failure.
     */
    @Override
    public Clob getClob(int i) throws SQLException {
        Clob result = null;
        try {
            result = super.getClob(i);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * ARRAY OUT value; null after a handled failure.
     */
    @Override
    public Array getArray(int i) throws SQLException {
        Array result = null;
        try {
            result = super.getArray(i);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * The Calendar sets the time zone used to read the date back. It should match the zone used
     * when the value was bound, or the day may shift.
     */
    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        Date result = null;
        try {
            result = super.getDate(parameterIndex, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Calendar-aware time read; null covers both SQL NULL and a handled failure.
     */
    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        Time result = null;
        try {
            result = super.getTime(parameterIndex, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Calendar-aware timestamp read; null covers both SQL NULL and a handled failure.
     */
    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        Timestamp result = null;
        try {
            result = super.getTimestamp(parameterIndex, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * typeName names the user-defined or REF type of the OUT parameter; it is needed when sqlType
     * alone cannot identify the type.
     */
    @Override
    public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
        try {
            super.registerOutParameter(paramIndex, sqlType, typeName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based registration. Drivers without named-parameter support raise
     * SQLFeatureNotSupportedException, which is caught here as a SQLException.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        try {
            super.registerOutParameter(parameterName, sqlType);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based registration with a decimal scale for DECIMAL or NUMERIC results.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        try {
            super.registerOutParameter(parameterName, sqlType, scale);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based registration of a user-defined or REF OUT type.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        try {
            super.registerOutParameter(parameterName, sqlType, typeName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * URL OUT value; a driver that cannot build a java.net.URL from the value reports that through
     * SQLException, which goes to the handler.
     */
    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        URL result = null;
        try {
            result = super.getURL(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * The name-based setters from here on mirror the index-based ones. They reach the handler the
     * same way, and each can fail when the driver does not support named parameters.
     */
    @Override
    public void setURL(String parameterName, URL val) throws SQLException {
        try {
            super.setURL(parameterName, val);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based NULL bind.
     */
    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException {
        try {
            super.setNull(parameterName, sqlType);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based boolean bind.
     */
    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        try {
            super.setBoolean(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based byte bind.
     */
    @Override
    public void setByte(String parameterName, byte x) throws SQLException {
        try {
            super.setByte(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based short bind.
     */
    @Override
    public void setShort(String parameterName, short x) throws SQLException {
        try {
            super.setShort(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based int bind; an unknown parameter name fails below this layer and is routed to the
     * handler.
     */
    @Override
    public void setInt(String parameterName, int x) throws SQLException {
        try {
            super.setInt(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based long bind.
     */
    @Override
    public void setLong(String parameterName, long x) throws SQLException {
        try {
            super.setLong(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based float bind.
     */
    @Override
    public void setFloat(String parameterName, float x) throws SQLException {
        try {
            super.setFloat(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based double bind.
     */
    @Override
    public void setDouble(String parameterName, double x) throws SQLException {
        try {
            super.setDouble(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based BigDecimal bind.
     */
    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        try {
            super.setBigDecimal(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based string bind; the name must match a parameter declared by the procedure.
     */
    @Override
    public void setString(String parameterName, String x) throws SQLException {
        try {
            super.setString(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based byte array bind.
     */
    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        try {
            super.setBytes(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based date bind without a Calendar.
     */
    @Override
    public void setDate(String parameterName, Date x) throws SQLException {
        try {
            super.setDate(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based time bind without a Calendar.
     */
    @Override
    public void setTime(String parameterName, Time x) throws SQLException {
        try {
            super.setTime(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based timestamp bind without a Calendar.
     */
    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        try {
            super.setTimestamp(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based ASCII stream bind with the int length cap of 2147483647 bytes.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        try {
            super.setAsciiStream(parameterName, x, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based binary stream bind with an int length.
     */
    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        try {
            super.setBinaryStream(parameterName, x, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * scale is the number of digits after the decimal point for DECIMAL and NUMERIC targets; the
     * name-based API calls it scale, not scaleOrLength.
     */
    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        try {
            super.setObject(parameterName, x, targetSqlType, scale);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based setObject with an explicit java.sql.Types target.
     */
    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        try {
            super.setObject(parameterName, x, targetSqlType);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based setObject with the SQL type inferred from the Java class of x.
     */
    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        try {
            super.setObject(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based character stream bind with an int length.
     */
    @Override
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        try {
            super.setCharacterStream(parameterName, reader, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based date bind using the Calendar's time zone.
     */
    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        try {
            super.setDate(parameterName, x, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based time bind using the Calendar's time zone.
     */
    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        try {
            super.setTime(parameterName, x, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based timestamp bind using the Calendar's time zone.
     */
    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        try {
            super.setTimestamp(parameterName, x, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based NULL bind for a user-defined or REF type.
     */
    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        try {
            super.setNull(parameterName, sqlType, typeName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based OUT getters from here on use the same failure defaults as their index-based
     * twins: null for objects, false for boolean, 0 for byte and short, and -1 for the other
     * numeric types.
     */
    @Override
    public String getString(String parameterName) throws SQLException {
        String result = null;
        try {
            result = super.getString(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * false covers SQL NULL, a real false and a handled failure alike.
     */
    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        boolean result = false;
        try {
            result = super.getBoolean(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * 0 default, matching the index-based getByte.
     */
    @Override
    public byte getByte(String parameterName) throws SQLException {
        byte result = 0;
        try {
            result = super.getByte(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * 0 default, matching the index-based getShort.
     */
    @Override
    public short getShort(String parameterName) throws SQLException {
        short result = 0;
        try {
            result = super.getShort(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * -1 default; a procedure that really returns -1 cannot be told apart from a failure.
     */
    @Override
    public int getInt(String parameterName) throws SQLException {
        int result = -1;
        try {
            result = super.getInt(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * -1L default, matching the index-based getLong.
     */
    @Override
    public long getLong(String parameterName) throws SQLException {
        long result = -1;
        try {
            result = super.getLong(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * -1.0f default, matching the index-based getFloat.
     */
    @Override
    public float getFloat(String parameterName) throws SQLException {
        float result = -1;
        try {
            result = super.getFloat(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * -1.0 default, matching the index-based getDouble.
     */
    @Override
    public double getDouble(String parameterName) throws SQLException {
        double result = -1;
        try {
            result = super.getDouble(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based byte array read; null after a handled failure.
     */
    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        byte[] result = null;
        try {
            result = super.getBytes(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based date read without a Calendar.
     */
    @Override
    public Date getDate(String parameterName) throws SQLException {
        Date result = null;
        try {
            result = super.getDate(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based time read without a Calendar.
     */
    @Override
    public Time getTime(String parameterName) throws SQLException {
        Time result = null;
        try {
            result = super.getTime(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based timestamp read without a Calendar.
     */
    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        Timestamp result = null;
        try {
            result = super.getTimestamp(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based getObject; the driver picks the Java type from the registered SQL type.
     */
    @Override
    public Object getObject(String parameterName) throws SQLException {
        Object result = null;
        try {
            result = super.getObject(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based BigDecimal read with the driver-reported scale.
     */
    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        BigDecimal result = null;
        try {
            result = super.getBigDecimal(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based getObject with a custom type map for user-defined types.
     */
    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        Object result = null;
        try {
            result = super.getObject(parameterName, map);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based REF read.
     */
    @Override
    public Ref getRef(String parameterName) throws SQLException {
        Ref result = null;
        try {
            result = super.getRef(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based BLOB read.
     */
    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        Blob result = null;
        try {
            result = super.getBlob(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based CLOB read.
     */
    @Override
    public Clob getClob(String parameterName) throws SQLException {
        Clob result = null;
        try {
            result = super.getClob(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based ARRAY read.
     */
    @Override
    public Array getArray(String parameterName) throws SQLException {
        Array result = null;
        try {
            result = super.getArray(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based date read using the Calendar's zone.
     */
    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        Date result = null;
        try {
            result = super.getDate(parameterName, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based time read using the Calendar's zone.
     */
    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        Time result = null;
        try {
            result = super.getTime(parameterName, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based timestamp read using the Calendar's zone.
     */
    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        Timestamp result = null;
        try {
            result = super.getTimestamp(parameterName, cal);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based URL read; null after a handled failure.
     */
    @Override
    public URL getURL(String parameterName) throws SQLException {
        URL result = null;
        try {
            result = super.getURL(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * RowId OUT value by index; null after a handled failure.
     */
    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        RowId result = null;
        try {
            result = super.getRowId(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * RowId OUT value by name.
     */
    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        RowId result = null;
        try {
            result = super.getRowId(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based RowId bind.
     */
    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException {
        try {
            super.setRowId(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based national-character string bind.
     */
    @Override
    public void setNString(String parameterName, String value) throws SQLException {
        try {
            super.setNString(parameterName, value);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based national-character Reader bind with a long length.
     */
    @Override
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        try {
            super.setNCharacterStream(parameterName, value, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based NClob object bind.
     */
    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException {
        try {
            super.setNClob(parameterName, value);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based CLOB bind from a Reader with a long length.
     */
    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        try {
            super.setClob(parameterName, reader, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based BLOB bind from an InputStream with a long length.
     */
    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        try {
            super.setBlob(parameterName, inputStream, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based NCLOB bind from a Reader with a long length.
     */
    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        try {
            super.setNClob(parameterName, reader, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * NCLOB OUT value by index; null after a handled failure.
     */
    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        NClob result = null;
        try {
            result = super.getNClob(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * NCLOB OUT value by name.
     */
    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        NClob result = null;
        try {
            result = super.getNClob(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based SQLXML bind.
     */
    @Override
    public void setSQLXML(String parameterName, SQLXML value) throws SQLException {
        try {
            super.setSQLXML(parameterName, value);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * SQLXML OUT value by index. A SQLXML object is typically readable once, so a caller retrying
     * after a null gets a fresh call to the superclass, not a cached value.
     */
    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        SQLXML result = null;
        try {
            result = super.getSQLXML(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * SQLXML OUT value by name.
     */
    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        SQLXML result = null;
        try {
            result = super.getSQLXML(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * National-character string read by index; null covers both SQL NULL and a handled failure.
     */
    @Override
    public String getNString(int parameterIndex) throws SQLException {
        String result = null;
        try {
            result = super.getNString(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * National-character string read by name.
     */
    @Override
    public String getNString(String parameterName) throws SQLException {
        String result = null;
        try {
            result = super.getNString(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Returns a Reader over a national-character OUT value; the caller closes it, and null means
     * NULL or a handled failure.
     */
    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        Reader result = null;
        try {
            result = super.getNCharacterStream(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based national-character Reader read.
     */
    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        Reader result = null;
        try {
            result = super.getNCharacterStream(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Character Reader over an OUT value by index; null after a handled failure.
     */
    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        Reader result = null;
        try {
            result = super.getCharacterStream(parameterIndex);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Character Reader over an OUT value by name.
     */
    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        Reader result = null;
        try {
            result = super.getCharacterStream(parameterName);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return result;
    }

    /**
     * Name-based Blob object bind.
     */
    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException {
        try {
            super.setBlob(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based Clob object bind.
     */
    @Override
    public void setClob(String parameterName, Clob x) throws SQLException {
        try {
            super.setClob(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based ASCII stream bind with a long length, so values past 2147483647 bytes fit.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        try {
            super.setAsciiStream(parameterName, x, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based binary stream bind with a long length.
     */
    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        try {
            super.setBinaryStream(parameterName, x, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based character stream bind with a long length.
     */
    @Override
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        try {
            super.setCharacterStream(parameterName, reader, length);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based ASCII stream bind read to end of stream.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        try {
            super.setAsciiStream(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based binary stream bind read to end of stream.
     */
    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        try {
            super.setBinaryStream(parameterName, x);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based character stream bind read to end of stream.
     */
    @Override
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        try {
            super.setCharacterStream(parameterName, reader);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based national-character stream bind read to end of stream.
     */
    @Override
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        try {
            super.setNCharacterStream(parameterName, value);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based length-free CLOB bind from a Reader.
     */
    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException {
        try {
            super.setClob(parameterName, reader);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based length-free BLOB bind from an InputStream.
     */
    @Override
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        try {
            super.setBlob(parameterName, inputStream);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Name-based length-free NCLOB bind from a Reader.
     */
    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException {
        try {
            super.setNClob(parameterName, reader);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
    }

    /**
     * Asks the driver to convert the OUT value to type; as in unwrap, the (T) cast is unchecked,
     * so a mismatch only shows up where the caller uses the value.
     */
    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        Object result = null;
        try {
            result = super.getObject(parameterIndex, type);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return (T) result;
    }

    /**
     * Name-based typed getObject; null after a handled failure, which then casts to any T without
     * error.
     */
    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        Object result = null;
        try {
            result = super.getObject(parameterName, type);
        } catch (SQLException e) {
            ExceptionHandler.handleException(getTxcConnection(), e);
        }
        return (T) result;
    }
}
