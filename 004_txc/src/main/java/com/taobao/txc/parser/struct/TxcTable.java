/*
 * Holds the rows of one table as an image of its data, read by running a query over the branch's
 * target connection. Each result row is turned into a TxcLine of TxcFields, typed by the table
 * metadata, which must be set before any rows are read. The line array mirrors linesList for JSON
 * and is filled outside this class. Several string forms render the rows for keys and logging.
 */
package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.annotation.JSONField;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class TxcTable {
    @JSONField(serialize = false)
    private TxcTableMeta tableMeta;
    public String schemaName;
    public String tableName;
    public String alias;
    @JSONField(serialize = false)
    private List<TxcLine> linesList = new ArrayList<TxcLine>();
    /**
     * The serialized copy of linesList. It is only valid after TxcRuntimeContext.encode or decode
     * has filled it.
     */
    public TxcLine[] line;

    public void clear() {
        linesList.clear();
    }

    public int linesNum() {
        return linesList.size();
    }

    public List<TxcLine> getLinesList() {
        return linesList;
    }

    /**
     * The result-set column name is upper-cased before the metadata lookup, so the metadata must
     * be keyed in upper case. Columns are read from index 1 to column.
     */
    public void addLine(ResultSet rs, ResultSetMetaData rsmd, int column) throws SQLException {
        List<TxcField> fields = new ArrayList<TxcField>(column);
        for (int i = 1; i <= column; i++) {
            String colName = rsmd.getColumnName(i).toUpperCase();
            TxcColumnMeta col = tableMeta.getColumnMeta(colName);
            TxcField field = new TxcField();

            field.setName(col.getColumnName());
            field.setType(col.getDataType());
            switch (col.getDataType()) {
                case Types.DATE:
                    try {
                        Date d = rs.getDate(i);
                        // A YEAR column arrives as a date. getYear counts from 1900, so adding
                        // 1900 stores the full year as an INTEGER field.
                        if ("YEAR".equalsIgnoreCase(col.getDataTypeName())) {
                            field.setType(Types.INTEGER);
                            field.setValue(d == null ? null : (1900 + d.getYear()));
                        } else {
                            field.setValue(d);
                        }
                    } catch (SQLException e) {
                        // A zero date that the driver cannot turn into a Date is stored as null.
                        // Any other error is rethrown.
                        if (e.getMessage().indexOf("'0000-00-00' can not be represented as java.sql.Date") != -1) {
                            field.setValue(null);
                        } else {
                            throw e;
                        }
                    }
                    break;
                case Types.TIMESTAMP:
                    try {
                        field.setValue(rs.getObject(i));
                    } catch (SQLException e) {
                        // The same treatment for zero timestamps: null on that driver message,
                        // rethrow otherwise.
                        if (e.getMessage().indexOf("'0000-00-00 00:00:00' can not be represented as java.sql.Timestamp") != -1) {
                            field.setValue(null);
                        } else {
                            throw e;
                        }
                    }
                    break;

                default:
                    field.setValue(rs.getObject(i));
            }
            fields.add(field);

        }
        TxcLine line = new TxcLine();
        line.setTableMeta(getTableMeta());
        line.setFields(fields);
        linesList.add(line);

    }

    /**
     * Clears the old rows first, so each call replaces the image. The statement and result set are
     * closed here, and the connection is left open for its owner.
     */
    @SuppressWarnings({"resource", "JpaQueryApiInspection"})
    public void addLines(ITxcConnection txcConn, String sql) throws SQLException {
        linesList.clear();
        Connection conn = txcConn.getTargetConnection();
        Statement st = null;
        ResultSet rs = null;
        try {
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int column = rsmd.getColumnCount();
            while (rs.next()) {
                addLine(rs, rsmd, column);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
    }

    /**
     * Collects, from each line, the first field whose name matches the primary key name ignoring
     * case. A line without such a field adds nothing. The list is filled in the initializer of an
     * anonymous ArrayList subclass.
     */
    public List<TxcField> pkRows() {
        final String pkName = getTableMeta().getPkName();
        return new ArrayList<TxcField>() {{
            for (TxcLine line : linesList) {
                List<TxcField> fields = line.getFieldsList();
                for (TxcField field : fields) {
                    if (field.getName().equalsIgnoreCase(pkName)) {
                        add(field);
                        break;
                    }
                }
            }
        }};

    }

    public TxcTableMeta getTableMeta() {
        return tableMeta;
    }

    public void setTableMeta(TxcTableMeta tableMeta) {
        this.tableMeta = tableMeta;
    }

    /**
     * Appends only the values of the listed string, integer and array types, each followed by a
     * comma. Values of other types, including dates, are skipped.
     */
    @Override
    public String toString() {
        StringBuilder appender = new StringBuilder();

        for (int i = 0; i < linesList.size(); i++) {
            List<TxcField> line = linesList.get(i).getFieldsList();
            for (TxcField obj : line) {
                switch (obj.getType()) {
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.TINYINT:
                    case Types.BIGINT:
                    case Types.CHAR:
                    case Types.NUMERIC:
                    case Types.INTEGER:
                    case Types.VARCHAR:
                    case Types.ARRAY:
                        appender.append(obj.getValue()).append(',');
                        break;
                    default:
                }
            }
        }
        return appender.toString();
    }


    /**
     * Reads the line array, not linesList, so it needs encode or decode to have filled that array
     * first.
     */
    public String toString1() {
        StringBuilder sb = new StringBuilder();

        for (TxcLine l : line) {
            sb.append(l.toString()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Every field value is followed by a colon, and every row ends with a newline.
     */
    public String toStringWithEndl() {
        StringBuilder appender = new StringBuilder();

        for (int i = 0; i < linesList.size(); i++) {
            List<TxcField> line = linesList.get(i).getFieldsList();
            for (TxcField obj : line) {
                appender.append(obj.getValue()).append(":");
            }
            appender.append("\n");
        }
        return appender.toString();
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
