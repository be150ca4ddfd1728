/*
 * Wraps the statement and prepared-statement calls of TxcPreparedStatement so that any Throwable
 * from the inherited code, checked or unchecked, goes to ExceptionHandler.handleException together
 * with the connection from getTxcConnection, instead of leaving the method directly. Almost every
 * override has the same shape: call the super method inside try, pass any failure to the handler,
 * and otherwise return the super result unchanged. If the handler returns instead of throwing, the
 * caller gets a default value: -1 for int results, false for boolean results and null for object
 * results. The parameterless executeUpdate is the only override with its own logic. It splits SQL
 * text that holds more than one statement on semicolons and runs each piece as a separate prepared
 * statement on the same connection.
 */
package com.taobao.txc.resourcemanager.jdbc.warpper;

import com.taobao.txc.common.util.string.TStringUtil;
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
 * Holds no fields of its own. Every call reads and writes state through the superclass, and the
 * superclass's getTxcConnection supplies the connection that each failure is reported with.
 */
public class TxcPreparedStatementWrapper extends TxcPreparedStatement {

    /**
     * Passes the statement, the transactional connection and the SQL text unchanged to the
     * superclass constructor and does nothing else.
     */
    public TxcPreparedStatementWrapper(Statement st, ITxcConnection conn,
                                       String sql) {
        super(st, conn, sql);
    }

	/**
	 * Catches Throwable rather than SQLException, so runtime errors from the inherited code also
	 * reach the handler. The SQL comes from the argument and is never split. ret stays null when
	 * the handler returns without throwing.
	 */
	@Override
    public ResultSet executeQuery(String sql) throws SQLException {
		ResultSet ret = null;
		try {
			ret = super.executeQuery(sql);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Returns -1 after a handled failure. A successful update returns a row count of zero or more,
	 * so -1 can be told apart from a real result.
	 */
	@Override
    public int executeUpdate(String sql) throws SQLException {
		int ret = -1;
		try {
			ret = super.executeUpdate(sql);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Failures while closing go to the handler the same way. The method returns nothing, so if the
	 * handler does not throw, the caller cannot tell whether the close succeeded.
	 */
	@Override
    public void close() throws SQLException {
		try {
			super.close();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * -1 signals a failed read, because a JDBC field size limit is zero or positive, with zero
	 * meaning no limit.
	 */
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

	/**
	 * The value is forwarded without checks. Any range check happens in the superclass and shows
	 * up here only through the handler.
	 */
	@Override
    public void setMaxFieldSize(int max) throws SQLException {
		try {
			super.setMaxFieldSize(max);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * -1 after a handled failure. A real row limit is zero or more, with zero meaning unlimited.
	 */
	@Override
    public int getMaxRows() throws SQLException {
		int ret = -1;
		try {
			ret = super.getMaxRows();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Forwards the new row limit. A rejected value reaches the caller only if the handler throws.
	 */
	@Override
    public void setMaxRows(int max) throws SQLException {
		try {
			super.setMaxRows(max);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the flag. The override adds nothing beyond routing failures to the handler.
	 */
	@Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			super.setEscapeProcessing(enable);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * -1 cannot be mistaken for a real timeout, which JDBC reports in seconds, with zero meaning
	 * none.
	 */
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

	/**
	 * seconds goes through as given, and JDBC treats zero as no limit. Negative values are left to
	 * the superclass to reject.
	 */
	@Override
    public void setQueryTimeout(int seconds) throws SQLException {
		try {
			super.setQueryTimeout(seconds);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Errors raised by cancel are reported against the same connection as those of the execution
	 * it interrupts.
	 */
	@Override
    public void cancel() throws SQLException {
		try {
			super.cancel();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * null here is ambiguous. JDBC also returns null when there are no warnings, so a handled
	 * failure looks like an empty warning chain.
	 */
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

	/**
	 * Clears warnings through the superclass. A failure leaves the old chain in place with no sign
	 * to the caller except what the handler does.
	 */
	@Override
    public void clearWarnings() throws SQLException {
		try {
			super.clearWarnings();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * The cursor name is forwarded unchanged for later positioned updates or deletes.
	 */
	@Override
    public void setCursorName(String name) throws SQLException {
		try {
			super.setCursorName(name);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * false is the handled-failure value, but also the normal answer when the first result is an
	 * update count. Callers cannot tell the two apart from the return value alone.
	 */
	@Override
    public boolean execute(String sql) throws SQLException {
		boolean ret = false;
		try {
			ret = super.execute(sql);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * null also means "no current result set" in JDBC, so a handled failure reads the same as an
	 * update result or the end of results.
	 */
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

	/**
	 * -1 is also the JDBC value for "no update count". A loop that stops when getMoreResults is
	 * false and this returns -1 therefore also stops when either call fails and is handled.
	 */
	@Override
    public int getUpdateCount() throws SQLException {
		int ret = -1;
		try {
			ret = super.getUpdateCount();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * false after a handled failure is indistinguishable from the normal "next result is an update
	 * count or there are none".
	 */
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
	 * The direction is one of the ResultSet FETCH constants. It is forwarded unchanged.
	 */
	@Override
    public void setFetchDirection(int direction) throws SQLException {
		try {
			super.setFetchDirection(direction);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * -1 matches none of the ResultSet fetch-direction constants, so a handled failure can be
	 * detected by comparison.
	 */
	@Override
    public int getFetchDirection() throws SQLException {
		int ret = -1;
		try {
			ret = super.getFetchDirection();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Forwards the row hint. Zero in JDBC lets the driver choose its own fetch size.
	 */
	@Override
    public void setFetchSize(int rows) throws SQLException {
		try {
			super.setFetchSize(rows);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * -1 after a handled failure, since a real fetch size is zero or more.
	 */
	@Override
    public int getFetchSize() throws SQLException {
		int ret = -1;
		try {
			ret = super.getFetchSize();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * -1 matches none of the ResultSet concurrency constants.
	 */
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

	/**
	 * -1 matches none of the ResultSet type constants.
	 */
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

	/**
	 * Queues plain SQL text through the superclass. Nothing runs until executeBatch, and no
	 * semicolon splitting is done here.
	 */
	@Override
    public void addBatch(String sql) throws SQLException {
		try {
			super.addBatch(sql);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Empties the queued batch through the superclass.
	 */
	@Override
    public void clearBatch() throws SQLException {
		try {
			super.clearBatch();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * After a handled failure this returns null, not an empty array, so callers that loop over the
	 * counts need a null check.
	 */
	@Override
    public int[] executeBatch() throws SQLException {
		int[] ret = null;
		try {
			ret = super.executeBatch();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * executeUpdate() calls this override to prepare each split piece. If the handler returns
	 * here, the null that follows makes the prepareStatement call there throw. That Throwable then
	 * reaches the handler a second time through executeUpdate's own catch.
	 */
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

	/**
	 * current says what to do with open result sets, using the Statement CLOSE_ or KEEP_
	 * constants, and is passed through unchanged.
	 */
	@Override
    public boolean getMoreResults(int current) throws SQLException {
		boolean ret = false;
		try {
			ret = super.getMoreResults(current);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * null after a handled failure, so callers must check it before reading keys.
	 */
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

	/**
	 * Unlike the parameterless executeUpdate, this overload takes its SQL as an argument and never
	 * splits it on semicolons. The whole text goes to the superclass.
	 */
	@Override
    public int executeUpdate(String sql, int autoGeneratedKeys)
                                                               throws SQLException {
		int ret = -1;
		try {
			ret = super.executeUpdate(sql, autoGeneratedKeys);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The column indexes are forwarded as given and, as in JDBC, are 1-based. The SQL is not
	 * split.
	 */
	@Override
    public int executeUpdate(String sql, int[] columnIndexes)
                                                             throws SQLException {
		int ret = -1;
		try {
			ret = super.executeUpdate(sql, columnIndexes);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The column names are forwarded as given. The SQL is not split.
	 */
	@Override
    public int executeUpdate(String sql, String[] columnNames)
                                                              throws SQLException {
		int ret = -1;
		try {
			ret = super.executeUpdate(sql, columnNames);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The SQL is run whole with the key flag, and false after a handled failure looks like an
	 * update-count result.
	 */
	@Override
    public boolean execute(String sql, int autoGeneratedKeys)
                                                             throws SQLException {
		boolean ret = false;
		try {
			ret = super.execute(sql, autoGeneratedKeys);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Same as the other execute overloads, with the generated-key columns chosen by index.
	 */
	@Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		boolean ret = false;
		try {
			ret = super.execute(sql, columnIndexes);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Same as the other execute overloads, with the generated-key columns chosen by name.
	 */
	@Override
    public boolean execute(String sql, String[] columnNames)
                                                            throws SQLException {
		boolean ret = false;
		try {
			ret = super.execute(sql, columnNames);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * -1 matches none of the ResultSet holdability constants.
	 */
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

	/**
	 * false after a handled failure means a statement whose state could not be read is reported as
	 * open.
	 */
	@Override
    public boolean isClosed() throws SQLException {
		boolean ret = false;
		try {
			ret = super.isClosed();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Forwards the pooling hint to the superclass.
	 */
	@Override
    public void setPoolable(boolean poolable) throws SQLException {
		try {
			super.setPoolable(poolable);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * false after a handled failure reads the same as "not poolable".
	 */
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

	/**
	 * Marks the statement to close once its result sets close. A failure leaves that unset, and
	 * only the handler signals it.
	 */
	@Override
    public void closeOnCompletion() throws SQLException {
		try {
			super.closeOnCompletion();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * false after a handled failure reads the same as "not set".
	 */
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

	/**
	 * Returns null after a handled failure. JDBC callers otherwise expect either an object of
	 * iface or an exception.
	 */
	@Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
		T ret = null;
		try {
			ret = super.unwrap(iface);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * false after a handled failure reads the same as "does not wrap iface".
	 */
	@Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
		boolean ret = false;
		try {
			ret = super.isWrapperFor(iface);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Runs the SQL this statement was prepared with as one statement. There is no semicolon
	 * splitting here, unlike executeUpdate().
	 */
	@Override
    public ResultSet executeQuery() throws SQLException {
		ResultSet ret = null;
		try {
			ret = super.executeQuery();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Runs the prepared SQL, but first looks for more than one statement in it. If targetSql holds
	 * several, each piece is prepared and executed separately on the same connection with its own
	 * parameters, and the count of the last piece is returned. Otherwise the superclass runs the
	 * text as one statement.
	 */
	@Override
    public int executeUpdate() throws SQLException {
		int ret = -1;
	    // With no prepared SQL nothing runs and -1 is returned. The handler is not called on this
	    // path.
	    if (targetSql == null) {
	        return ret;
	    }
		try {
		    // Only the first semicolon is looked for. For "UPDATE t SET a=?;" it is at index 16,
		    // which is length 17 minus 1, so the text runs whole through the superclass. With a
		    // trailing space after the semicolon the index no longer equals length minus 1, and
		    // the splitting path is taken.
		    int _idx = targetSql.indexOf(';');
		    if (_idx < 0 || _idx == targetSql.length() -1) {
		        return super.executeUpdate();
		    }
		    // The text and the parameters currently bound are split together. The loop below binds
		    // params[j] to position j+1 of each piece, so each piece's params follow its own
		    // placeholder order.
		    List<TStringUtil.SqlWithParams> sqls = TStringUtil.splitMultiSqlWithParams(targetSql, getParameters());
		    // A split into one piece or none runs the original text through the superclass rather
		    // than a piece.
		    if (sqls.size() > 1) {
		        // Pieces run strictly in order. If a later piece fails, the earlier ones have
		        // already executed on the connection, the loop stops, and nothing here undoes
		        // them.
		        for (int i = 0 ; i < sqls.size(); i ++) {
		            TStringUtil.SqlWithParams _sqlWithParams = sqls.get(i);
		            // Each piece becomes its own prepared statement, created through the
		            // connection's prepareStatement, not through this statement.
		            PreparedStatement preparedStatement = getConnection().prepareStatement(_sqlWithParams.sql);
		            for (int j = 0; j < _sqlWithParams.params.length; j ++) {
		                // Only the first element of each parameter list is bound. JDBC positions
		                // start at 1, hence j+1. An empty list would make get(0) throw, and that
		                // error reaches the handler through the outer catch.
		                preparedStatement.setObject((j+1), _sqlWithParams.params[j].get(0));
		            }
		            // close is in finally, so a piece that fails to execute still releases its
		            // statement before the failure moves to the outer catch.
		            try {
		                // ret is overwritten on every piece, so only the last count is returned.
		                // With two pieces updating 3 and 5 rows, the method returns 5, not 8.
		                ret = preparedStatement.executeUpdate();
		            } finally {
		                preparedStatement.close();
		            }
		        }
		    } else {
		        // The single-piece case reuses the superclass path, with the parameters already
		        // bound on this statement.
		        ret = super.executeUpdate();
		    }
		} catch (Throwable e) {
			// Failures from splitting, preparing, binding or executing any piece all end up here.
			// If the handler returns, ret holds the count of the last piece that succeeded, or -1
			// if none did.
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Setters return nothing. A handled failure leaves the parameter unbound, with no sign to the
	 * caller beyond what the handler does.
	 */
	@Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
		try {
			super.setNull(parameterIndex, sqlType);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * parameterIndex is 1-based, as in JDBC, and is forwarded without checks.
	 */
	@Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		try {
			super.setBoolean(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the byte value. Bad indexes are reported only through the handler.
	 */
	@Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
		try {
			super.setByte(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the short value unchanged.
	 */
	@Override
    public void setShort(int parameterIndex, short x) throws SQLException {
		try {
			super.setShort(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the int value unchanged.
	 */
	@Override
    public void setInt(int parameterIndex, int x) throws SQLException {
		try {
			super.setInt(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the long value unchanged.
	 */
	@Override
    public void setLong(int parameterIndex, long x) throws SQLException {
		try {
			super.setLong(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the float value unchanged.
	 */
	@Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
		try {
			super.setFloat(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the double value unchanged.
	 */
	@Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
		try {
			super.setDouble(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the decimal as given. Scale and precision are left to the superclass.
	 */
	@Override
    public void setBigDecimal(int parameterIndex, BigDecimal x)
                                                               throws SQLException {
		try {
			super.setBigDecimal(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the string as given.
	 */
	@Override
    public void setString(int parameterIndex, String x) throws SQLException {
		try {
			super.setString(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the byte array as given.
	 */
	@Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		try {
			super.setBytes(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * This overload sends no Calendar. The three-argument version below lets the caller fix the
	 * time zone.
	 */
	@Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
		try {
			super.setDate(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * The Calendar-free overload of setTime. The superclass decides the zone.
	 */
	@Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
		try {
			super.setTime(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * The Calendar-free overload of setTimestamp.
	 */
	@Override
    public void setTimestamp(int parameterIndex, Timestamp x)
                                                             throws SQLException {
		try {
			super.setTimestamp(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * This int-length overload and the long-length one below both forward to the matching
	 * superclass overload. length is not checked against the stream.
	 */
	@Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length)
                                                                             throws SQLException {
		try {
			super.setAsciiStream(parameterIndex, x, length);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the stream and its length to the superclass unchanged.
	 */
	@Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
                                                                               throws SQLException {
		try {
			super.setUnicodeStream(parameterIndex, x, length);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * The int-length binary stream overload. The long-length and no-length forms appear further
	 * down.
	 */
	@Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length)
                                                                              throws SQLException {
		try {
			super.setBinaryStream(parameterIndex, x, length);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Removes the values set through the setters while keeping the SQL, so the statement can be
	 * rebound and run again.
	 */
	@Override
    public void clearParameters() throws SQLException {
		try {
			super.clearParameters();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Binds x with the given java.sql.Types code. The conversion is left to the superclass.
	 */
	@Override
    public void setObject(int parameterIndex, Object x, int targetSqlType)
                                                                           throws SQLException {
		try {
			super.setObject(parameterIndex, x, targetSqlType);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * This is the same binding form that executeUpdate() uses on each split piece, where the SQL
	 * type is inferred from the value.
	 */
	@Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
		try {
			super.setObject(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Runs the prepared SQL whole. Only executeUpdate() splits on semicolons, so the same
	 * multi-statement text can behave differently depending on which of the two is called.
	 */
	@Override
    public boolean execute() throws SQLException {
		boolean ret = false;
		try {
			ret = super.execute();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Queues the current parameter set. The semicolon splitting of executeUpdate() plays no part
	 * in batches.
	 */
	@Override
    public void addBatch() throws SQLException {
		try {
			super.addBatch();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * The int-length reader overload. length is forwarded unchecked.
	 */
	@Override
    public void setCharacterStream(int parameterIndex, Reader reader,
                                   int length) throws SQLException {
		try {
			super.setCharacterStream(parameterIndex, reader, length);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the Ref unchanged.
	 */
	@Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
		try {
			super.setRef(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the Blob unchanged.
	 */
	@Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
		try {
			super.setBlob(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the Clob unchanged.
	 */
	@Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
		try {
			super.setClob(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the Array unchanged.
	 */
	@Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
		try {
			super.setArray(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * null is also what JDBC returns when metadata is not available, so a handled failure looks
	 * the same.
	 */
	@Override
    public ResultSetMetaData getMetaData() throws SQLException {
		ResultSetMetaData ret = null;
		try {
			ret = super.getMetaData();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * The Calendar supplies the time zone used to turn the date into a database value.
	 */
	@Override
    public void setDate(int parameterIndex, Date x, Calendar cal)
                                                                 throws SQLException {
		try {
			super.setDate(parameterIndex, x, cal);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * The Calendar supplies the time zone for the time value.
	 */
	@Override
    public void setTime(int parameterIndex, Time x, Calendar cal)
                                                                 throws SQLException {
		try {
			super.setTime(parameterIndex, x, cal);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * The Calendar supplies the time zone for the timestamp value.
	 */
	@Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
                                                                           throws SQLException {
		try {
			super.setTimestamp(parameterIndex, x, cal);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * typeName names the user-defined or REF type, for drivers that need it.
	 */
	@Override
    public void setNull(int parameterIndex, int sqlType, String typeName)
                                                                         throws SQLException {
		try {
			super.setNull(parameterIndex, sqlType, typeName);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the URL unchanged.
	 */
	@Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
		try {
			super.setURL(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * null after a handled failure, so callers must check it before reading parameter counts or
	 * types.
	 */
	@Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
		ParameterMetaData ret = null;
		try {
			ret = super.getParameterMetaData();
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
		return ret;
	}

	/**
	 * Forwards the RowId unchanged.
	 */
	@Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
		try {
			super.setRowId(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the national-character string unchanged.
	 */
	@Override
    public void setNString(int parameterIndex, String value)
                                                            throws SQLException {
		try {
			super.setNString(parameterIndex, value);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * The long-length national-character reader overload.
	 */
	@Override
    public void setNCharacterStream(int parameterIndex, Reader value,
                                    long length) throws SQLException {
		try {
			super.setNCharacterStream(parameterIndex, value, length);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the NClob unchanged.
	 */
	@Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
		try {
			super.setNClob(parameterIndex, value);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Reader-based Clob with a long length. length is not checked against the reader.
	 */
	@Override
    public void setClob(int parameterIndex, Reader reader, long length)
                                                                       throws SQLException {
		try {
			super.setClob(parameterIndex, reader, length);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Stream-based Blob with a long length. length is not checked against the stream.
	 */
	@Override
    public void setBlob(int parameterIndex, InputStream inputStream,
                        long length) throws SQLException {
		try {
			super.setBlob(parameterIndex, inputStream, length);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Reader-based NClob with a long length.
	 */
	@Override
    public void setNClob(int parameterIndex, Reader reader, long length)
                                                                        throws SQLException {
		try {
			super.setNClob(parameterIndex, reader, length);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Forwards the SQLXML object unchanged.
	 */
	@Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject)
                                                               throws SQLException {
		try {
			super.setSQLXML(parameterIndex, xmlObject);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * scaleOrLength is the decimal scale for numeric types and the length for stream or reader
	 * values, as in JDBC.
	 */
	@Override
    public void setObject(int parameterIndex, Object x, int targetSqlType,
                          int scaleOrLength) throws SQLException {
		try {
			super.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * The long-length ASCII stream overload.
	 */
	@Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length)
                                                                              throws SQLException {
		try {
			super.setAsciiStream(parameterIndex, x, length);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * The long-length binary stream overload.
	 */
	@Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length)
                                                                               throws SQLException {
		try {
			super.setBinaryStream(parameterIndex, x, length);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * The long-length character reader overload.
	 */
	@Override
    public void setCharacterStream(int parameterIndex, Reader reader,
                                   long length) throws SQLException {
		try {
			super.setCharacterStream(parameterIndex, reader, length);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * No length is given, so the stream is read to its end, as in JDBC.
	 */
	@Override
    public void setAsciiStream(int parameterIndex, InputStream x)
                                                                 throws SQLException {
		try {
			super.setAsciiStream(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * No length is given, so the binary stream is read to its end.
	 */
	@Override
    public void setBinaryStream(int parameterIndex, InputStream x)
                                                                  throws SQLException {
		try {
			super.setBinaryStream(parameterIndex, x);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * No length is given, so the reader is read to its end.
	 */
	@Override
    public void setCharacterStream(int parameterIndex, Reader reader)
                                                                     throws SQLException {
		try {
			super.setCharacterStream(parameterIndex, reader);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * No length is given, so the national-character reader is read to its end.
	 */
	@Override
    public void setNCharacterStream(int parameterIndex, Reader value)
                                                                     throws SQLException {
		try {
			super.setNCharacterStream(parameterIndex, value);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Reader-based Clob without a length.
	 */
	@Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			super.setClob(parameterIndex, reader);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Stream-based Blob without a length.
	 */
	@Override
    public void setBlob(int parameterIndex, InputStream inputStream)
                                                                     throws SQLException {
		try {
			super.setBlob(parameterIndex, inputStream);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

	/**
	 * Reader-based NClob without a length. Like every setter here, it reports failure only through
	 * the handler.
	 */
	@Override
    public void setNClob(int parameterIndex, Reader reader)
                                                           throws SQLException {
		try {
			super.setNClob(parameterIndex, reader);
		} catch (Throwable e) {
			ExceptionHandler.handleException(super.getTxcConnection(), e);
		}
	}

}
