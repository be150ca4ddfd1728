/*
 * Wraps a driver PreparedStatement so that parameters bound through its setters are also recorded
 * here, row by row, while the driver still receives each set, addBatch and clearParameters call.
 * The recorded values live in one list per placeholder, sized from the driver's parameter metadata
 * on first use, and a batch-row counter decides which position a set call writes. When the thread
 * is in a Txc context and the common client is initialised, execute, executeQuery, executeUpdate
 * and executeBatch run through shared executor factories that receive this statement; otherwise
 * they go straight to the driver. After a Txc batch run, the recorded lists and the counter are
 * reset so the next binding starts at row one.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.spring.CommonClient;
import com.taobao.txc.parser.visitor.TxcVisitorFactory;
import com.taobao.txc.parser.insert.NullValue;
import com.taobao.txc.resourcemanager.executor.ExecutorFactory;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcPrepareStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.BatchCountsFactory;
import com.taobao.txc.resourcemanager.jdbc.executor.PreparedQueryExecutor;
import com.taobao.txc.resourcemanager.jdbc.executor.UpdateCountFactory;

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
 * Relies on targetSt, targetSql and txcConn from TxcStatement; targetSt is cast to
 * PreparedStatement in every forwarding call.
 */
public class TxcPreparedStatement extends TxcStatement implements ITxcPrepareStatement {
    /**
     * Used in this class only by getParameterValue, to report a bad index before rethrowing.
     */
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * The three factories are static, so all instances share them; each is built from the
     * getInstance() result of its strategy class and is handed this statement and the JDBC method
     * name on each call.
     */
    private static final ExecutorFactory<Integer> voidUpdate = new ExecutorFactory<Integer>(UpdateCountFactory.getInstance());
    private static final ExecutorFactory<int[]> voidBatch = new ExecutorFactory<int[]>(BatchCountsFactory.getInstance());
    private static final ExecutorFactory<ResultSet> voidQuery = new ExecutorFactory<ResultSet>(PreparedQueryExecutor.getInstance());

    /**
     * One list per placeholder (index i holds placeholder i+1). A set call records the value of the
     * row being bound, so with addBatch the k-th entry of every list belongs to batch row k.
     */
    private ArrayList<Object>[] parameters = null;

    /**
     * The row count comes from the first placeholder's list only. With three rows added by
     * addBatch and placeholder 1 already set for a fourth, it returns 4. A statement with no
     * placeholders returns 0 without creating the lists.
     */
    @Override
    public int getParaRow() throws SQLException {
        int count = getParaCount();
        if (count == 0)
            return 0;

        ArrayList<Object>[] paras = getParameters();
        if (paras.length > 0) {
            return paras[0].size();
        }

        return 0;
    }

    /**
     * Asks the driver each time it is called, while getParameters uses the count only once, when
     * it builds the lists.
     */
    public int getParaCount() throws SQLException {
        return this.getParameterMetaData().getParameterCount();
    }

    /**
     * Both indexes are 1-based: paraIndex picks the placeholder and valueIndex the row. A
     * placeholder beyond the list count, a row not yet recorded, or a value recorded as null all
     * give null; for example, (2, 3) with [x, y] recorded for placeholder 2 returns null. An index
     * of zero or below fails inside the try and comes back as SQLException.
     */
    @Override
    public Object getParameterValue(int paraIndex, int valueIndex) throws SQLException {
        try {
            ArrayList<Object> values = null;
            ArrayList<Object>[] paras = getParameters();
            if (paras.length >= paraIndex)
                values = paras[paraIndex - 1];
            if ((values == null) || (values.size() < valueIndex))
                return null;
            return values.get(valueIndex - 1);
        } catch (Throwable e) {
            logger.error(String.format("paraIndex:%d,valueIndex:%d", paraIndex, valueIndex),
                    TxcErrCode.TxcParaIndexError, e);
            // A SQLException from the metadata lookup passes through unchanged, while index errors
            // and anything else are wrapped, so callers only ever see SQLException.
            if (e instanceof SQLException)
                throw (SQLException) e;
            else
                throw new SQLException(e);
        }
    }

    /**
     * Synchronized so that two threads making the first call together build the array only once.
     * After that its length is fixed, even if the driver later reports a different count.
     */
    synchronized public ArrayList<Object>[] getParameters() throws SQLException {
        if (parameters == null) {
            int count = getParaCount();
            // Java forbids creating generic arrays, so a raw ArrayList array is assigned here as
            // an unchecked conversion.
            parameters = new ArrayList[count];
            for (int i = 0; i < count; i++) {
                parameters[i] = new ArrayList<>();
            }
        }
        return parameters;
    }

    /**
     * Renders every recorded row as a bracketed group, with commas between groups. For example,
     * two placeholders bound to 1 and "a", added to the batch, then bound to 2 and "b", give
     * [1,a],[2,b]. Entries that are missing or recorded as null are skipped without a marker,
     * while setNull's NullValue is appended like any other object.
     */
    @Override
    public String getParametersString() throws SQLException {
        int paras = getParaCount();
        int values = getParaRow();
        StringBuilder sb = new StringBuilder();
        // ff marks the first group and f the first value inside a group, so commas appear only
        // between items.
        boolean ff = true;
        for (int i = 1; i <= values; i++) {
            if (ff)
                ff = false;
            else
                sb.append(",");
            sb.append("[");
            boolean f = true;
            for (int j = 1; j <= paras; j++) {
                Object val = getParameterValue(j, i);
                if (val != null) {
                    if (f)
                        f = false;
                    else
                        sb.append(",");
                    sb.append(val);
                }
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * The SQL is handed to setTargetSql; execute later reads targetSql to choose between the query
     * path and the update path.
     */
    public TxcPreparedStatement(Statement st, ITxcConnection conn, String sql) {
        super(st, conn);
        this.setTargetSql(sql);
    }

    /**
     * Only the bound value is recorded; the length, SQL type, scale or Calendar passed as extra
     * arguments are dropped. An index above the placeholder count records nothing and the caller
     * still forwards it to the driver. An index of zero or below throws
     * ArrayIndexOutOfBoundsException here, before the driver is called.
     */
    private void setPlaceHolderMap(int place, Object value, Object second, Object third) throws SQLException {
        ArrayList<Object>[] paras = getParameters();
        if (paras.length >= place)
            record(paras[--place], value);
    }

    /**
     * Same handling as the four-argument form; the single extra argument is ignored.
     */
    private void setPlaceHolderMap(int place, Object value, Object second) throws SQLException {
        ArrayList<Object>[] paras = getParameters();
        if (paras.length >= place)
            record(paras[--place], value);
    }

    /**
     * Used by setters that bring no extra argument beyond the value.
     */
    private void setPlaceHolderMap(int place, Object value) throws SQLException {
        ArrayList<Object>[] paras = getParameters();
        if (paras.length >= place)
            record(paras[--place], value);
    }

    /**
     * A set call replaces the placeholder's value in the row being bound, the one after the rows
     * already added with addBatch.
     */
    private void record(ArrayList<Object> values, Object value) {
        // batchRows is the 0-based position of the row being bound. With batchRows = 2 and a list
        // [a, b], the first set adds c at position 2; a second set on the same placeholder then
        // sees size 3 > 2 and overwrites c.
        if (values.size() > batchRows)
            values.set(batchRows, value);
        else
            values.add(value);
    }

    /**
     * Forwards to the driver and counts the row; the recorded values stay, and the next set calls
     * start the next row.
     */
    public void addBatch() throws SQLException {
        ((PreparedStatement) this.targetSt).addBatch();
        // Incremented only after the driver accepts the row. If the driver's addBatch throws, the
        // counter stays put and the next set calls overwrite that row's recorded values.
        batchRows++;
    }

    /**
     * Number of rows already added with addBatch; these recorded values survive clearParameters.
     */
    private int batchRows = 0;

    /**
     * The driver's parameters are cleared, and the recorded values not yet added with addBatch are
     * dropped; rows already added to the batch stay.
     */
    public void clearParameters() throws SQLException {
        ((PreparedStatement) this.targetSt).clearParameters();
        // Each list is cut back to batchRows entries; with one row added and a second being bound,
        // [a, b] becomes [a]. This runs after the driver call, so a failing driver clear leaves
        // the recorded values untouched.
        for (ArrayList<Object> values : getParameters()) {
            if (values.size() > batchRows)
                values.subList(batchRows, values.size()).clear();
        }
    }

    /**
     * Outside a Txc context, or before the common client is initialised, the driver handles
     * everything. Otherwise the SQL text decides the path, and the return value follows the JDBC
     * rule that true means the first result is a ResultSet.
     */
    public boolean execute() throws SQLException {
        if (!TxcContext.inTxcEnv() || !CommonClient.isInited()) {
            return ((PreparedStatement) this.targetSt).execute();
        }
        //处理为executeQuery和executeUpdate
        if (TxcVisitorFactory.isQuerySql(this.targetSql)) {
            this.executeQuery();
            return true;
        }
    
       this.executeUpdate();
       return false;
    }

    /**
     * In a Txc context the query runs through the voidQuery factory, which receives this statement
     * (with its recorded values reachable through getParameterValue) and the method name.
     */
    public ResultSet executeQuery() throws SQLException {
        if (!TxcContext.inTxcEnv() || !CommonClient.isInited()) {
            return ((PreparedStatement) this.targetSt).executeQuery();
        }
        
        return voidQuery.execute(txcConn, this, "executeQuery");
    }

    public int[] executeBatch() throws SQLException {
        if (!TxcContext.inTxcEnv() || !CommonClient.isInited()) {
            return ((PreparedStatement) this.targetSt).executeBatch();
        }
        // The batch executor relies on the recorded lists holding one value per batch row for each
        // placeholder. Once the batch has run, the next set calls start a new first row.
        try {
            return voidBatch.execute(txcConn, this, "executeBatch");
        } finally {
            // The reset runs in finally, so a failed batch also discards the recorded rows. The
            // lists are emptied rather than replaced, because getParameters creates them only
            // once.
            for (ArrayList<Object> values : getParameters()) {
                values.clear();
            }
            batchRows = 0;
        }
    }

    /**
     * Uses the same gate as executeQuery; in a Txc context the update count comes from the
     * voidUpdate factory.
     */
    public int executeUpdate() throws SQLException {
        if (!TxcContext.inTxcEnv() || !CommonClient.isInited()) {
            return ((PreparedStatement) this.targetSt).executeUpdate();
        }
        return voidUpdate.execute(txcConn,this,"executeUpdate");

    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return ((PreparedStatement) this.targetSt).getMetaData();
    }

    /**
     * The count taken from this metadata fixes the number of recorded lists, so the first setter
     * call on a statement triggers this lookup through getParameters.
     */
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return ((PreparedStatement) this.targetSt).getParameterMetaData();
    }

    /**
     * Every setter records before forwarding, so a value the driver rejects is still recorded for
     * the current row.
     */
    public void setArray(int index, Array value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setArray(index, value);
    }

    public void setAsciiStream(int index, InputStream stream) throws SQLException {
        setPlaceHolderMap(index, stream);
        ((PreparedStatement) this.targetSt).setAsciiStream(index, stream);
    }

    /**
     * For stream and reader setters the object itself is recorded, not its content; the length
     * goes only to the driver.
     */
    public void setAsciiStream(int index, InputStream stream, int length) throws SQLException {
        setPlaceHolderMap(index, stream, Integer.valueOf(length));
        ((PreparedStatement) this.targetSt).setAsciiStream(index, stream, length);
    }

    public void setAsciiStream(int index, InputStream stream, long length) throws SQLException {
        setPlaceHolderMap(index, stream, Long.valueOf(length));
        ((PreparedStatement) this.targetSt).setAsciiStream(index, stream, length);
    }

    public void setBigDecimal(int index, BigDecimal value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setBigDecimal(index, value);
    }

    public void setBinaryStream(int index, InputStream stream) throws SQLException {
        setPlaceHolderMap(index, stream);
        ((PreparedStatement) this.targetSt).setBinaryStream(index, stream);
    }

    public void setBinaryStream(int index, InputStream stream, int length) throws SQLException {
        setPlaceHolderMap(index, stream, Integer.valueOf(length));
        ((PreparedStatement) this.targetSt).setBinaryStream(index, stream, length);
    }

    public void setBinaryStream(int index, InputStream stream, long length) throws SQLException {
        setPlaceHolderMap(index, stream, Long.valueOf(length));
        ((PreparedStatement) this.targetSt).setBinaryStream(index, stream, length);
    }

    public void setBlob(int index, Blob value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setBlob(index, value);
    }

    public void setBlob(int index, InputStream stream) throws SQLException {
        setPlaceHolderMap(index, stream);
        ((PreparedStatement) this.targetSt).setBlob(index, stream);
    }

    public void setBlob(int index, InputStream stream, long length) throws SQLException {
        setPlaceHolderMap(index, stream, Long.valueOf(length));
        ((PreparedStatement) this.targetSt).setBlob(index, stream, length);
    }

    /**
     * Primitives are boxed before recording, so the lists hold objects such as Boolean here.
     */
    public void setBoolean(int index, boolean value) throws SQLException {
        setPlaceHolderMap(index, Boolean.valueOf(value));
        ((PreparedStatement) this.targetSt).setBoolean(index, value);
    }

    public void setByte(int index, byte value) throws SQLException {
        setPlaceHolderMap(index, Byte.valueOf(value));
        ((PreparedStatement) this.targetSt).setByte(index, value);
    }

    public void setBytes(int index, byte[] value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setBytes(index, value);
    }

    public void setCharacterStream(int index, Reader reader) throws SQLException {
        setPlaceHolderMap(index, reader);
        ((PreparedStatement) this.targetSt).setCharacterStream(index, reader);
    }

    public void setCharacterStream(int index, Reader reader, int length) throws SQLException {
        setPlaceHolderMap(index, reader, Integer.valueOf(length));
        ((PreparedStatement) this.targetSt).setCharacterStream(index, reader, length);
    }

    public void setCharacterStream(int index, Reader reader, long length) throws SQLException {
        setPlaceHolderMap(index, reader, Long.valueOf(length));
        ((PreparedStatement) this.targetSt).setCharacterStream(index, reader, length);
    }

    public void setClob(int index, Clob value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setClob(index, value);
    }

    public void setClob(int index, Reader reader) throws SQLException {
        setPlaceHolderMap(index, reader);
        ((PreparedStatement) this.targetSt).setClob(index, reader);
    }

    public void setClob(int index, Reader reader, long length) throws SQLException {
        setPlaceHolderMap(index, reader, Long.valueOf(length));
        ((PreparedStatement) this.targetSt).setClob(index, reader, length);
    }

    public void setDate(int index, Date value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setDate(index, value);
    }

    /**
     * The Calendar reaches only the driver; the recorded entry is the Date alone.
     */
    public void setDate(int index, Date value, Calendar calendar) throws SQLException {
        setPlaceHolderMap(index, value, calendar);
        ((PreparedStatement) this.targetSt).setDate(index, value, calendar);
    }

    public void setDouble(int index, double value) throws SQLException {
        setPlaceHolderMap(index, Double.valueOf(value));
        ((PreparedStatement) this.targetSt).setDouble(index, value);
    }

    public void setFloat(int index, float value) throws SQLException {
        setPlaceHolderMap(index, Float.valueOf(value));
        ((PreparedStatement) this.targetSt).setFloat(index, value);
    }

    public void setInt(int index, int value) throws SQLException {
        setPlaceHolderMap(index, Integer.valueOf(value));
        ((PreparedStatement) this.targetSt).setInt(index, value);
    }

    public void setLong(int index, long value) throws SQLException {
        setPlaceHolderMap(index, Long.valueOf(value));
        ((PreparedStatement) this.targetSt).setLong(index, value);
    }

    public void setNCharacterStream(int index, Reader reader) throws SQLException {
        setPlaceHolderMap(index, reader);
        ((PreparedStatement) this.targetSt).setNCharacterStream(index, reader);
    }

    public void setNCharacterStream(int index, Reader reader, long length) throws SQLException {
        setPlaceHolderMap(index, reader, Long.valueOf(length));
        ((PreparedStatement) this.targetSt).setNCharacterStream(index, reader, length);
    }

    public void setNClob(int index, NClob value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setNClob(index, value);
    }

    public void setNClob(int index, Reader reader) throws SQLException {
        setPlaceHolderMap(index, reader);
        ((PreparedStatement) this.targetSt).setNClob(index, reader);
    }

    public void setNClob(int index, Reader reader, long length) throws SQLException {
        setPlaceHolderMap(index, reader, Long.valueOf(length));
        ((PreparedStatement) this.targetSt).setNClob(index, reader, length);
    }

    public void setNString(int index, String value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setNString(index, value);
    }

    /**
     * Records the NullValue instance instead of null, so a bound SQL NULL counts as a present
     * entry: getParameterValue returns it and getParametersString prints it. An entry that was
     * never set, or was set to a Java null, is treated differently.
     */
    public void setNull(int index, int sqlType) throws SQLException {
        setPlaceHolderMap(index, NullValue.getInstance());
        ((PreparedStatement) this.targetSt).setNull(index, sqlType);
    }

    /**
     * sqlType reaches setPlaceHolderMap only to be dropped there, and typeName is not passed to it
     * at all.
     */
    public void setNull(int index, int sqlType, String typeName) throws SQLException {
        setPlaceHolderMap(index, NullValue.getInstance(), Integer.valueOf(sqlType));
        ((PreparedStatement) this.targetSt).setNull(index, sqlType, typeName);
    }

    public void setObject(int index, Object value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setObject(index, value);
    }

    public void setObject(int index, Object value, int targetSqlType) throws SQLException {
        setPlaceHolderMap(index, value, Integer.valueOf(targetSqlType));
        ((PreparedStatement) this.targetSt).setObject(index, value, targetSqlType);
    }

    /**
     * targetSqlType and scaleOrLength affect only the driver's conversion; the recorded entry is
     * the caller's value as given.
     */
    public void setObject(int index, Object value, int targetSqlType, int scaleOrLength) throws SQLException {
        setPlaceHolderMap(index, value, Integer.valueOf(targetSqlType), Integer.valueOf(scaleOrLength));
        ((PreparedStatement) this.targetSt).setObject(index, value, targetSqlType, scaleOrLength);
    }

    public void setRef(int index, Ref value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setRef(index, value);
    }

    public void setRowId(int index, RowId value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setRowId(index, value);
    }

    public void setSQLXML(int index, SQLXML value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setSQLXML(index, value);
    }

    public void setShort(int index, short value) throws SQLException {
        setPlaceHolderMap(index, Short.valueOf(value));
        ((PreparedStatement) this.targetSt).setShort(index, value);
    }

    public void setString(int index, String value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setString(index, value);
    }

    public void setTime(int index, Time value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setTime(index, value);
    }

    public void setTime(int index, Time value, Calendar calendar) throws SQLException {
        setPlaceHolderMap(index, value, calendar);
        ((PreparedStatement) this.targetSt).setTime(index, value, calendar);
    }

    public void setTimestamp(int index, Timestamp value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setTimestamp(index, value);
    }

    public void setTimestamp(int index, Timestamp value, Calendar calendar) throws SQLException {
        setPlaceHolderMap(index, value, calendar);
        ((PreparedStatement) this.targetSt).setTimestamp(index, value, calendar);
    }

    public void setURL(int index, URL value) throws SQLException {
        setPlaceHolderMap(index, value);
        ((PreparedStatement) this.targetSt).setURL(index, value);
    }

    /**
     * setUnicodeStream is deprecated in JDBC, but it is still recorded and forwarded like the
     * other stream setters.
     */
    public void setUnicodeStream(int index, InputStream stream, int length) throws SQLException {
        setPlaceHolderMap(index, stream, Integer.valueOf(length));
        ((PreparedStatement) this.targetSt).setUnicodeStream(index, stream, length);
    }
}
