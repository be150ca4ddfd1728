/*
 * Wraps a JDBC PreparedStatement so that every bound parameter is also recorded, row by row,
 * before the call reaches the driver. Each setter feeds addParam and recordParam, which write into
 * one list per placeholder at the position given by batchRows. addBatch advances that position and
 * clearParameters trims the lists back to it. getParamValue, getRowCount and describeParams read
 * the lists back. The execute methods hand the statement to shared executor caches when a TXC
 * transaction is active and the feature switch is on; otherwise they call the driver directly.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.proxy.FeatureSwitch;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.parser.sql.ParserUtil;
import com.taobao.txc.parser.insert.NullValue;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcPreparedStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.BatchCountsFactory;
import com.taobao.txc.resourcemanager.jdbc.executor.PreparedQueryExecutor;
import com.taobao.txc.resourcemanager.jdbc.executor.UpdateCountFactory;
import com.taobao.txc.resourcemanager.executor.SqlExecutorFactory;

import lombok.SneakyThrows;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Statement wrapper
 */
public class PreparedStatementWrapper extends TxcStatementWrapper implements TxcPreparedStatement {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Static, so this cache and the two below are shared by every wrapper instance. There is one
     * per kind of result: update count, batch counts and result set.
     */
    private static final SqlExecutorFactory<Integer> updateCountCache
            = new SqlExecutorFactory<Integer>(UpdateCountFactory.getInstance());

    private static final SqlExecutorFactory<int[]> batchCountsCache
            = new SqlExecutorFactory<int[]>(BatchCountsFactory.getInstance());
    
    private static final SqlExecutorFactory<ResultSet> resultSetCache
    		= new SqlExecutorFactory<ResultSet>(PreparedQueryExecutor.getInstance());

    /**
     * One list per placeholder, created lazily. A set call replaces the value of the current row
     * or appends it, so list i holds the values bound to parameter i+1 per row, and a value's
     * position in the list is its row.
     */
    private ArrayList<Object>[] paramLists = null;

    /**
     * Number of rows already added with addBatch; the row being bound sits at this position.
     */
    private int batchRows = 0;

    @Override
    public int getRowCount() throws SQLException {
        // With no placeholders there are no lists, so the row count is zero even after addBatch.
        if (getParamCount() == 0) {
            return 0;
        }
        // Rows are counted from the first placeholder's list. With two rows added by addBatch and
        // nothing bound since, it gives 2. After parameter 1 is bound for a third row it gives 3,
        // because recordParam appends at index 2.
        return getParamLists().length > 0 ? getParamLists()[0].size() : 0;
    }

    public int getParamCount() throws SQLException {
        // Read from the driver's parameter metadata on every call, so a driver that cannot supply
        // it makes this method, and everything built on it, throw.
        return getParameterMetaData().getParameterCount();
    }

    @Override
    @SneakyThrows
    public Object getParamValue(int paraIndex, int valueIndex) {
        try {
            ArrayList list = null;
            ArrayList<Object>[] lists = getParamLists();
            // A paraIndex of zero or below passes this test and then fails on the array access.
            // The catch logs that failure with TxcParaIndexError and turns it into an
            // SQLException.
            if (lists.length >= paraIndex) {
                list = lists[paraIndex - 1];
            }
            // An index past the end returns null, so null means never bound, while a bound SQL
            // NULL comes back as the NullValue sentinel. With two values recorded, valueIndex 2
            // returns the second and valueIndex 3 returns null.
            if (null == list || list.size() < (valueIndex)) {
                return null;
            }
            return list.get(valueIndex - 1);
        } catch (Throwable e) {
            logger.errorWithCode(String.format("paraIndex:%d,valueIndex:%d",
                    paraIndex, valueIndex), TxcErrCode.TxcParaIndexError, e);
            if (e instanceof SQLException) {
                throw (SQLException)e;
            }
            throw new SQLException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single array. Its length is fixed by the
     * parameter count at that moment and is never resized.
     */
    synchronized public  ArrayList<Object>[] getParamLists() throws SQLException {
        if (null == paramLists) {
            // Java cannot create an array of a generic type, so a raw ArrayList array is assigned
            // here.
            paramLists = new ArrayList[getParamCount()];
            for (int i = 0; i < paramLists.length; i ++) {
                paramLists[i] = new ArrayList();
            }
        }
        return paramLists;
    }

    @Override
    public String describeParams() throws SQLException {
        // rowCnt is the placeholder count and bounds the inner loop; rowCount bounds the outer
        // loop over rows.
        int rowCnt = getParamCount();
        int rowCount = getRowCount();
        int parameterIndex;
        StringBuilder buf = new StringBuilder();
        // Each row becomes one bracketed group, and groups are separated by commas. Two
        // placeholders over two rows bound with 1,a and 2,b give [1,a],[2,b].
        for (int i = 1, first = 1; i <= rowCount; i++) {
            if (first == 1) {
                first = 0;
            } else {
                buf.append(",");
            }
            buf.append("[");
            int firstValue = 1;
            for (parameterIndex = 1; parameterIndex <= rowCnt; parameterIndex++) {
                Object value = getParamValue(parameterIndex, i);
                // Values never bound for this row are skipped, so a group can be shorter than the
                // placeholder count. A NullValue is printed, since it is not null.
                if (value != null) {
                    if (firstValue == 1) {
                        firstValue = 0;
                    } else {
                        buf.append(",");
                    }
                    buf.append(value);
                }
            }
            buf.append("]");
        }
        return buf.toString();
    }

    public PreparedStatementWrapper(Statement target, TxcConnection connection, String sqlText) {
        super(target, connection);
        // The SQL text is stored at construction, and execute later uses it to choose between the
        // query path and the update path.
        setSqlText(sqlText);
    }

    private void recordParam(ArrayList<Object> list, Object x) {
        // batchRows is the index of the row being bound. If that slot exists the value replaces
        // it, so binding the same placeholder twice before addBatch keeps only the last value;
        // otherwise the value is appended. With batchRows at 1, a list of size 2 has slot 1
        // overwritten and a list of size 1 gets the value appended.
        if (list.size() > batchRows) {
            list.set(batchRows, x);
        } else {
            list.add(x);
        }
    }

    private void addParam(int parameterIndex, Object x, Object s, Object t) throws SQLException {
        ArrayList<Object>[] lists = getParamLists();
        // In each overload, a parameterIndex beyond the placeholder count is not recorded, but the
        // driver call that follows still receives it.
        if (lists.length >= parameterIndex) {
            recordParam(lists[parameterIndex - 1], x);
        }
    }

    private void addParam(int parameterIndex, Object x, Object s) throws SQLException {
        ArrayList<Object>[] lists = getParamLists();
        if (lists.length >= parameterIndex) {
            recordParam(lists[parameterIndex - 1], x);
        }
    }

    private void addParam(int parameterIndex, Object x) throws SQLException {
        ArrayList<Object>[] lists = getParamLists();
        if (lists.length >= parameterIndex) {
            recordParam(lists[parameterIndex - 1], x);
        }
    }

    /**
     * addBatch closes the current row, so re-binding in a batch appends a new row. clearParameters
     * drops only the values of the row not yet added to the batch.
     */
    @Override
    public void addBatch() throws SQLException {
        ((PreparedStatement) target).addBatch();
        // Counted only after the driver accepts the row, so if the driver call fails, the recorded
        // row stays open for rebinding.
        batchRows++;
    }

    @Override
    public void clearParameters() throws SQLException {
        ((PreparedStatement) target).clearParameters();
        // Example: with batchRows at 2, a list of size 3 loses its last entry and lists of size 2
        // are left untouched.
        for (ArrayList<Object> list : getParamLists()) {
            while (list.size() > batchRows) {
                list.remove(list.size() - 1);
            }
        }
    }

    @Override
    public boolean execute() throws SQLException {
        // Both conditions must hold for the executors to take over; otherwise the call goes
        // straight to the driver and the recorded values are not used.
        if (TxcContext.isTxcActive() && FeatureSwitch.isEnabled()) {
            // The stored SQL text picks the path. A query runs through executeQuery and reports
            // true; anything else runs through executeUpdate and reports false, matching JDBC's
            // meaning of execute's return value.
            if (ParserUtil.isQuery(sqlText)) {
                executeQuery();
                return true;
            } else {
                executeUpdate();
                return false;
            }
        } else {
            return ((PreparedStatement) target).execute();
        }
    }
    
    @Override
    public ResultSet executeQuery() throws SQLException {
        if (TxcContext.isTxcActive() && FeatureSwitch.isEnabled()) {
            // Passes the connection, this wrapper (whose recorded values getParamValue and
            // getRowCount expose) and the name of the JDBC method being run.
            return resultSetCache.execute(connection, this, "executeQuery");
        } else {
            return ((PreparedStatement) target).executeQuery();
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        if (TxcContext.isTxcActive() && FeatureSwitch.isEnabled()) {
            // Same routing as executeQuery, but through the cache that yields one update count per
            // batched row.
            return batchCountsCache.execute(connection, this, "executeBatch");
        } else {
            return ((PreparedStatement) target).executeBatch();
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        if (TxcContext.isTxcActive() && FeatureSwitch.isEnabled()) {
            return updateCountCache.execute(connection, this, "executeUpdate");
        } else {
            return ((PreparedStatement) target).executeUpdate();
        }
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return ((PreparedStatement) target).getMetaData();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return ((PreparedStatement) target).getParameterMetaData();
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        // Every setter records the value first and then delegates, so the value stays recorded
        // even if the driver call fails. The list holds the reference, so a stream recorded here
        // is the same object the driver reads.
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setArray(parameterIndex, x);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // Only the stream is recorded; the length goes to the driver alone, and describeParams
        // prints the stream object.
        addParam(parameterIndex, x, length);
        ((PreparedStatement) target).setAsciiStream(parameterIndex, x, length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        addParam(parameterIndex, x, length);
        ((PreparedStatement) target).setAsciiStream(parameterIndex, x, length);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setBigDecimal(parameterIndex, x);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setBinaryStream(parameterIndex, x);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        addParam(parameterIndex, x, length);
        ((PreparedStatement) target).setBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        addParam(parameterIndex, x, length);
        ((PreparedStatement) target).setBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setBlob(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        addParam(parameterIndex, inputStream);
        ((PreparedStatement) target).setBlob(parameterIndex, inputStream);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        addParam(parameterIndex, inputStream, length);
        ((PreparedStatement) target).setBlob(parameterIndex, inputStream, length);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        // Primitives are boxed on their way into the list, so getParamValue returns a Boolean
        // here, an Integer after setInt, and so on.
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setBoolean(parameterIndex, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setByte(parameterIndex, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setBytes(parameterIndex, x);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        addParam(parameterIndex, reader);
        ((PreparedStatement) target).setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        addParam(parameterIndex, reader, length);
        ((PreparedStatement) target).setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        addParam(parameterIndex, reader, length);
        ((PreparedStatement) target).setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setClob(parameterIndex, x);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        addParam(parameterIndex, reader);
        ((PreparedStatement) target).setClob(parameterIndex, reader);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        addParam(parameterIndex, reader, length);
        ((PreparedStatement) target).setClob(parameterIndex, reader, length);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setDate(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        addParam(parameterIndex, x, cal);
        ((PreparedStatement) target).setDate(parameterIndex, x, cal);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setDouble(parameterIndex, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setFloat(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setInt(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setLong(parameterIndex, x);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        addParam(parameterIndex, value);
        ((PreparedStatement) target).setNCharacterStream(parameterIndex, value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        addParam(parameterIndex, value, length);
        ((PreparedStatement) target).setNCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        addParam(parameterIndex, value);
        ((PreparedStatement) target).setNClob(parameterIndex, value);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        addParam(parameterIndex, reader);
        ((PreparedStatement) target).setNClob(parameterIndex, reader);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        addParam(parameterIndex, reader, length);
        ((PreparedStatement) target).setNClob(parameterIndex, reader, length);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        addParam(parameterIndex, value);
        ((PreparedStatement) target).setNString(parameterIndex, value);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // SQL NULL is recorded as the shared NullValue sentinel rather than null, since a null
        // entry would look unbound to getParamValue and describeParams.
        addParam(parameterIndex, NullValue.getInstance());
        ((PreparedStatement) target).setNull(parameterIndex, sqlType);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // Records the same sentinel as the two-argument form, whatever sqlType and typeName say.
        addParam(parameterIndex, NullValue.getInstance(), sqlType);
        ((PreparedStatement) target).setNull(parameterIndex, sqlType, typeName);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        // A null x is recorded as null itself, not as the sentinel, so that entry reads as
        // unbound.
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setObject(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        addParam(parameterIndex, x, targetSqlType);
        ((PreparedStatement) target).setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        addParam(parameterIndex, x, targetSqlType, scaleOrLength);
        ((PreparedStatement) target).setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setRef(parameterIndex, x);
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setRowId(parameterIndex, x);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        addParam(parameterIndex, xmlObject);
        ((PreparedStatement) target).setSQLXML(parameterIndex, xmlObject);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setShort(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setString(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setTime(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        addParam(parameterIndex, x, cal);
        ((PreparedStatement) target).setTime(parameterIndex, x, cal);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setTimestamp(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        // The calendar reaches the driver only; the recorded value is the Timestamp as given.
        addParam(parameterIndex, x, cal);
        ((PreparedStatement) target).setTimestamp(parameterIndex, x, cal);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        addParam(parameterIndex, x);
        ((PreparedStatement) target).setURL(parameterIndex, x);
    }

    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // Deprecated in JDBC, yet recorded and delegated like the other setters.
        addParam(parameterIndex, x, length);
        ((PreparedStatement) target).setUnicodeStream(parameterIndex, x, length);
    }

}
