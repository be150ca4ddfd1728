/*
 * Turns a TxcLine of field values into UPDATE, INSERT or DELETE statements on one table and runs
 * them on the connection's raw JDBC connection. Each public writer builds SQL text with one ? per
 * bound value. It then collects the values and their SQL types into two parallel lists in the same
 * field order and binds them through setParameter, so the text-building loops and the binding
 * loops must skip the same fields in the same order. Column names are quoted according to the
 * database type that getLockManager returns. Each prepared statement is closed in a finally block,
 * whether or not it ran.
 */
package com.taobao.txc.resourcemanager.executor.sql;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.StatementCreatorUtils;

public class SqlWriter
{
    private static final LoggerWrap logger = LoggerInit.logger;
    /**
     * Supplies the database type that decides quoting and key handling, and the raw connection
     * that every statement is prepared on.
     */
    private final TxcConnection connection;

    public SqlWriter(TxcConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Backtick quoting applies to every database type except ORACLE, where the name is left bare.
     */
    private void appendQuote(StringBuilder sb)
    {
        if (connection.getLockManager() != TxcDbType.ORACLE)
            sb.append('`');
    }

    public void update(TxcLine line, TxcTableMeta tableMeta)
            throws SQLException
    {
        StringBuilder updateString = new StringBuilder();

        updateString.append("UPDATE ");

        updateString.append(tableMeta.getTableName());
        updateString.append(" SET ");

        List<TxcField> fields = line.getFieldsList();

        boolean firstSet = true;
        // For PETADATA, key fields are skipped in SET, so key columns are never assigned there;
        // for other types every named field, key or not, is assigned.
        for (TxcField field : fields)
        {
            if ((connection.getLockManager() == TxcDbType.PETADATA)
                    && field.isKey(tableMeta.getPrimaryKeyName()))
                continue;
            // Null names are dropped entirely. A name starting with a backtick or double quote is
            // appended as is; otherwise POSTGRESQL gets it lowercased and unquoted, and other
            // types wrap it with appendQuote.
            String fieldName = field.getName();
            if (fieldName == null) {
                continue;
            }
            if (firstSet) {
                firstSet = false;
            } else {
                updateString.append(", ");
            }if ((fieldName.charAt(0) == '`') || (fieldName.charAt(0) == '"'))
            {
               updateString.append(fieldName);
            }
            else if (connection.getLockManager() == TxcDbType.POSTGRESQL)
            {
                updateString.append(fieldName.toLowerCase());
            } else {
                appendQuote(updateString);
                updateString.append(fieldName);
                appendQuote(updateString);
            }
            updateString.append("=");
            updateString.append('?');
        }

        // Only key fields, judged by isKey against the table's primary key name, become WHERE
        // conditions, joined with AND. Example for fields id (key) and name on a non-PETADATA,
        // non-ORACLE database: UPDATE t SET `id`=?, `name`=? WHERE `id` = ?, with values bound as
        // id, name, id. On PETADATA the SET part is only `name`=?, and the values are bound as
        // name, id.
        updateString.append(" WHERE ");
        boolean firstWhere = true;
        for (TxcField field : fields)
        {
            if (!field.isKey(tableMeta.getPrimaryKeyName()))
                continue;
            String fieldName = field.getName();
            if (fieldName == null) {
                continue;
            }
            if (firstWhere) {
                firstWhere = false;
            } else
                updateString.append(" AND ");
            if ((fieldName.charAt(0) == '`') || (fieldName.charAt(0) == '"'))
            {
               updateString.append(fieldName);
            }
            else if (connection.getLockManager() == TxcDbType.POSTGRESQL)
            {
                updateString.append(fieldName.toLowerCase());
            } else {
                appendQuote(updateString);
                updateString.append(fieldName);
                appendQuote(updateString);
            }
            updateString.append(" = ");
            updateString.append('?');
        }

        PreparedStatement stmt = null;
        try
        {
            logger.info("sql:" + updateString.toString());
            stmt = this.connection.getRawConnection().prepareStatement(
                    updateString.toString());

            List parameterData = new ArrayList();
            List parameterTypes = new ArrayList();

            // The bind order must mirror the text: SET placeholders come first, with PETADATA
            // leaving out keys just as the SET loop did, then the key values for WHERE.
            if (connection.getLockManager() == TxcDbType.PETADATA) {
                bindNonKeyValues(fields, parameterData, parameterTypes,
                        tableMeta);
            } else {
                // Fields whose name is null are skipped here, as they were in SET.
                bindValues(fields, parameterData, parameterTypes);
            }

            bindKeyValues(fields, parameterData, parameterTypes, tableMeta);

            bindParameters(stmt, parameterData, parameterTypes);
            stmt.execute();
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * setList is appended verbatim. Every named field of the line becomes a WHERE condition, not
     * only the key, and all named field values are bound in order, so setList must hold no
     * placeholders.
     */
    public void updateWithSet(TxcLine line, TxcTableMeta tableMeta, String setList)
            throws SQLException
    {
        StringBuilder updateString = new StringBuilder();
        updateString.append("UPDATE ");

        updateString.append(tableMeta.getTableName());

        updateString.append(" SET ");

        updateString.append(setList);

        updateString.append(" WHERE ");

        boolean firstWhere = true;
        List fields = line.getFieldsList();
        // Same name quoting as update, but with no key filter, so every named field becomes a
        // condition.
        for (TxcField field : (List<TxcField>)fields)
        {
            String fieldName = field.getName();
            if (fieldName == null) {
                continue;
            }
            if (firstWhere) {
                firstWhere = false;
            } else
                updateString.append(" AND ");
            if ((fieldName.charAt(0) == '`') || (fieldName.charAt(0) == '"'))
            {
               updateString.append(fieldName);
            }
            else if (connection.getLockManager() == TxcDbType.POSTGRESQL)
            {
                updateString.append(fieldName.toLowerCase());
            } else {
                appendQuote(updateString);
                updateString.append(fieldName);
                appendQuote(updateString);
            }
            updateString.append(" = ");
            updateString.append('?');
        }

        PreparedStatement stmt = null;
        try
        {
            stmt = this.connection.getRawConnection().prepareStatement(
                    updateString.toString());

            List parameterData = new ArrayList();
            List parameterTypes = new ArrayList();

            // Binds every named field in list order, which matches the WHERE placeholders one for
            // one.
            bindAllValues(fields, parameterData, parameterTypes, tableMeta);

            bindParameters(stmt, parameterData, parameterTypes);
            stmt.execute();
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * The VALUES list gets one placeholder per named field, matching the column list.
     */
    public void insert(TxcLine line, TxcTableMeta tableMeta)
            throws SQLException
    {
        StringBuilder insertString = new StringBuilder();
        List fields = line.getFieldsList();

        insertString.append("INSERT INTO ");

        insertString.append(tableMeta.getTableName());

        insertString.append("(");

        boolean firstField = true;

        // The column list uses the same quoting rules as update. Null-named fields are left out of
        // both the column list and the VALUES list.
        for (TxcField field : (List<TxcField>)fields)
        {
            String fieldName = field.getName();
            if (fieldName == null) {
                continue;
            }
            if (firstField) {
                firstField = false;
            } else
                insertString.append(", ");
            if ((fieldName.charAt(0) == '`') || (fieldName.charAt(0) == '"'))
            {
               insertString.append(fieldName);
            }
            else if(connection.getLockManager() == TxcDbType.POSTGRESQL){
                insertString.append(fieldName.toLowerCase());
            }
            else
            {
               appendQuote(insertString);
               insertString.append(fieldName);
               appendQuote(insertString);
            }
        }

        insertString.append(")");

        insertString.append(" VALUES ");
        insertString.append("(");

        firstField = true;
        for (TxcField field : (List<TxcField>)fields) {
            if (field.getName() == null)
                continue;
            if (firstField) {
                firstField = false;
            } else {
                insertString.append(", ");
            }
            insertString.append('?');
        }

        insertString.append(")");

        PreparedStatement stmt = null;
        try
        {
            stmt = this.connection.getRawConnection().prepareStatement(
                    insertString.toString());

            List parameterData = new ArrayList();
            List parameterTypes = new ArrayList();
            // bindValues skips exactly the null-named fields that the two loops skipped, so the
            // count and order of values match the columns.
            bindValues(fields, parameterData, parameterTypes);
            bindParameters(stmt, parameterData, parameterTypes);
            stmt.execute();
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    public void delete(List<TxcLine> lines, TxcTableMeta tableMeta)
            throws SQLException
    {
        StringBuilder deleteString = new StringBuilder();
        deleteString.append("DELETE FROM ");
        deleteString.append(tableMeta.getTableName());
        deleteString.append(" WHERE ");

        // Key column names from getPrimaryKeyNames are appended without quoting, in that list's
        // order. They form one WHERE clause shared by every line in the batch.
        List keyColumns = tableMeta.getPrimaryKeyNames();

        boolean first = true;
        for (String column : (List<String>)keyColumns)
        {
            if (first)
                first = false;
            else {
                deleteString.append(" AND ");
            }
            deleteString.append(column);
            deleteString.append(" = ");
            deleteString.append("?");
        }

        PreparedStatement stmt = null;
        try {
            stmt = this.connection.getRawConnection().prepareStatement(
                    deleteString.toString());

            // The statement is prepared once and reused. Each line's key values are bound and then
            // added as a batch entry, and all entries run together in executeBatch; an empty lines
            // list adds no entries.
            for (TxcLine line : lines) {
                List parameterData = new ArrayList();
                List parameterTypes = new ArrayList();
                for (TxcField field : (List<TxcField>)line.getFieldsList())
                {
                    // Key values are bound in the line's field order, so that order must agree
                    // with getPrimaryKeyNames for each value to land on its column. The lists are
                    // rebound after each key value is added, so once the last key is added every
                    // placeholder holds its value.
                    if (!field.isKey(tableMeta.getPrimaryKeyName()))
                        continue;
                    parameterData.add(field.getValue());
                    parameterTypes.add(Integer.valueOf(field.getType()));
                    bindParameters(stmt, parameterData, parameterTypes);
                }
                stmt.addBatch();
            }
            stmt.executeBatch();
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Binds every named field, key or not, in list order; insert and the non-PETADATA update rely
     * on this.
     */
    private void bindValues(List<TxcField> fields, List params, List<Integer> paramTypes)
    {
        for (TxcField field : fields) {
            if (field.getName() == null)
                continue;
            params.add(field.getValue());
            paramTypes.add(Integer.valueOf(field.getType()));
        }
    }

    private void bindAllValues(List<TxcField> fields, List<Object> params, List<Integer> paramTypes, TxcTableMeta tableMeta)
    {
        for (TxcField field : fields) {
            if (field.getName() == null)
                continue;
            params.add(field.getValue());
            paramTypes.add(Integer.valueOf(field.getType()));
        }
    }

    /**
     * Binds only named key fields, for the WHERE part of update.
     */
    private void bindKeyValues(List<TxcField> fields, List<Object> params, List<Integer> paramTypes, TxcTableMeta tableMeta)
    {
        for (TxcField field : fields) {
            if (field.getName() == null || !field.isKey(tableMeta.getPrimaryKeyName()))
                continue;
            params.add(field.getValue());
            paramTypes.add(Integer.valueOf(field.getType()));
        }
    }

    /**
     * Binds only named non-key fields, matching the PETADATA SET list.
     */
    private void bindNonKeyValues(List<TxcField> fields, List<Object> params, List<Integer> paramTypes, TxcTableMeta tableMeta)
    {
        for (TxcField field : fields) {
            if (field.getName() == null || field.isKey(tableMeta.getPrimaryKeyName()))
                continue;
            params.add(field.getValue());
            paramTypes.add(Integer.valueOf(field.getType()));
        }
    }

    private void bindParameters(PreparedStatement ps, List<Object> parameterData, List<Integer> parameterTypes)
    {
        // JDBC parameter indexes start at 1, so list position i goes to index i + 1; the two lists
        // are read in step.
        for (int i = 0; i < parameterData.size(); i++)
            setParameter(ps, i + 1, ((Integer)parameterTypes.get(i)).intValue(), parameterData.get(i));
    }

    /**
     * Binds one value by its SQL type. Null becomes setNull with the given type. A DATE, TIME or
     * TIMESTAMP value is first read from its toString as a long count of epoch milliseconds; for
     * example "1000" bound as TIME becomes a Time one second after the epoch. If the text is not a
     * number, it is parsed with the pattern yyyy-MM-dd HH:mm:ss, and a parse failure becomes a
     * RuntimeException. All other types go to Spring's StatementCreatorUtils.setParameterValue.
     */
    public static void setParameter(PreparedStatement ps, int paramIndex, int sqlType, Object inValue)
    {
        try {
            if (inValue == null)
                ps.setNull(paramIndex, sqlType);
            else {
                // A new formatter is created on each call, so no SimpleDateFormat instance, which
                // is not thread-safe, is shared between threads.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if ((sqlType == java.sql.Types.DATE) || (sqlType == java.sql.Types.TIME) || (sqlType == java.sql.Types.TIMESTAMP))
                    try {
                        if (sqlType == java.sql.Types.TIMESTAMP) {
                            java.sql.Timestamp timesp = inValue == null ? null : new java.sql.Timestamp(Long.parseLong(inValue.toString()));
                            ps.setTimestamp(paramIndex, timesp);

                        }
                        else if (sqlType == java.sql.Types.TIME) {

                            java.sql.Time sqlTime = inValue == null ? null : new java.sql.Time(Long.parseLong(inValue.toString()));
                            ps.setTime(paramIndex,sqlTime);

                        }

                        else
                        {
                            java.sql.Date sqlDate = inValue == null ? null : new java.sql.Date(Long.parseLong(inValue.toString()));
                            ps.setDate(paramIndex,sqlDate);
                        }
                    } catch (NumberFormatException e) {
                        // Reached when toString is not a plain long. The parsed time is read in
                        // the JVM's default time zone, which SimpleDateFormat uses.
                        try {
                            java.util.Date d = formatter.parse(inValue.toString());
                            if (sqlType == java.sql.Types.TIMESTAMP)
                                ps.setTimestamp(paramIndex, new java.sql.Timestamp(d.getTime()));
                            else if (sqlType == java.sql.Types.TIME)
                                ps.setTime(paramIndex, new java.sql.Time(d.getTime()));
                            else
                                ps.setDate(paramIndex, new java.sql.Date(d.getTime()));
                        } catch (ParseException e1) {
                            throw new RuntimeException(e1);
                        }
                    }
                else
                    StatementCreatorUtils.setParameterValue(ps, paramIndex,
                            sqlType, inValue);
            }
        } catch (Throwable thrown) {
            // Any exception, including a driver SQLException, propagates unchanged even though
            // setParameter declares none.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
