/*
 * Builds and runs the JDBC statements that write rows back through the connection's target
 * connection: an UPDATE keyed on primary-key fields, an UPDATE whose SET clause is supplied as
 * text, an INSERT of every named field, and a batched DELETE by primary key. Each statement is
 * first built as SQL text with one '?' per bound value. The values and SQL type codes are then
 * gathered into two parallel lists, in the order the placeholders appear, and bound by position.
 * Column quoting, and which fields go into SET, depend on the connection's database type.
 */
package com.taobao.txc.resourcemanager.executor.template;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.StatementCreatorUtils;

public class MySQLExecutorTemplate {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Supplies the database type that drives quoting and key handling, and the target connection
     * each statement is prepared on.
     */
    private final ITxcConnection conn;

    /**
     * @param conn
     * @throws java.sql.SQLException
     */
    public MySQLExecutorTemplate(ITxcConnection conn) throws SQLException {
        this.conn = conn;
    }

    /**
     * append escape symbol
     * @param sb
     * @throws SQLException
     */
    private void appendEscape(StringBuilder sb) throws SQLException {
        // Adds a backtick for every database type except Oracle, where nothing is added so the
        // name stays bare; callers call it on both sides of a name.
        if (conn.getDsType() != TxcDbType.ORACLE) {
            sb.append('`');
        }
    }

    /**
     * update by primary key
     * @param line
     * @param meta
     * @throws java.sql.SQLException
     */
    public void updateByPks(final TxcLine line, TxcTableMeta meta) throws SQLException {
        // Builds SET from every named field and WHERE from the named key fields, both in the
        // line's field order. Example: fields id (key), name and age on MySQL give UPDATE t SET
        // `id`=?, `name`=?, `age`=? WHERE `id` = ?, bound as id, name, age, id. On PETADATA the
        // key leaves SET, giving SET `name`=?, `age`=?, bound as name, age, id.
        final StringBuilder appender = new StringBuilder();
        appender.append("UPDATE ");
        appender.append(meta.getTableName());
        appender.append(" SET ");
        //构造更新语句
        List<TxcField> fields = line.getFieldsList();
        // Set false once the first column is written, so a separator goes before every later one.
        boolean bStokFlag = true;
        for (TxcField field : fields) {
            // for PETADATA, primary key fields are left out of the SET clause
            if (conn.getDsType() == TxcDbType.PETADATA && field.isKey(meta.getPkName())) {
                continue;
            }
            String name = field.getName();
            if (null == name) {
                continue;
            } else {
                if (bStokFlag) {
                    bStokFlag = false;
                } else {
                    appender.append(", ");
                }
                // A name already starting with a backtick or double quote is used as given;
                // otherwise PostgreSQL gets the lowercased bare name and other types are wrapped
                // by appendEscape.
                if (name.charAt(0) == '`' || name.charAt(0) == '"') {
                    appender.append(name);
                } else {
                    if (conn.getDsType() == TxcDbType.POSTGRESQL) {
                        appender.append(name.toLowerCase());
                    } else {
                        appendEscape(appender);
                        appender.append(name);
                        appendEscape(appender);
                    }
                }
                appender.append("=");
                appender.append('?');
            }

        }
        appender.append(" WHERE ");
        // 构造where条件
        boolean bStokFlag1 = true;
        for (TxcField field : fields) {
            if (!field.isKey(meta.getPkName())) {
                continue;
            }
            String name = field.getName();
            if (null == name) {
                continue;
            } else {
                if (bStokFlag1) {
                    bStokFlag1 = false;
                } else {
                    appender.append(" AND ");
                }
                if (name.charAt(0) == '`' || name.charAt(0) == '"') {
                    appender.append(name);
                } else {
                    if (conn.getDsType() == TxcDbType.POSTGRESQL) {
                        appender.append(name.toLowerCase());
                    } else {
                        appendEscape(appender);
                        appender.append(name);
                        appendEscape(appender);
                    }
                }
                appender.append(" = ");
                appender.append('?');
            }
        }

        PreparedStatement pst = null;

        try {
            logger.info("sql:" + appender.toString());
            pst = conn.getTargetConnection().prepareStatement(appender.toString());
            List<Object> values = new ArrayList<Object>();
            List<Integer> types = new ArrayList<Integer>();
            // Value order must match placeholder order: SET values come first, and for PETADATA
            // the list without key fields matches the SET clause built above; the key values for
            // WHERE follow.
            if (conn.getDsType() == TxcDbType.PETADATA) {
                getValuesAndTypesByNonePK(fields, values, types, meta);
            } else {
                getValuesAndTypesAll(fields, values, types);
            }
            // Null-named fields are skipped here as they were when the SQL was built.
            getValuesAndTypesByPK(fields, values, types, meta);
            setParameterValues(pst, values, types);
            pst.execute();
        }finally {
            // Runs in finally, so the statement is closed even when prepare, binding or execute
            // throws.
            if(pst != null) {
                pst.close();
            }
        }

    }

    /**
     * Update by rule
     * @param line
     * @param meta
     * @throws java.sql.SQLException
     */
    public void updateByRule(final TxcLine line, TxcTableMeta meta, String rule) throws SQLException {
        // rule is appended verbatim as the SET clause and adds no bound values. Only key values
        // are bound, starting at index 1, so they fill the first '?' marks in the statement,
        // including any inside rule.
        final StringBuilder appender = new StringBuilder();
        appender.append("UPDATE ");
        appender.append(meta.getTableName());
        appender.append(" SET ");
        //构造更新语句
        appender.append(rule);
        appender.append(" WHERE ");
        //构造where条件
        boolean bStokFlag = true;
        List<TxcField> fields = line.getFieldsList();
        for (TxcField field : fields) {
            if (!field.isKey(meta.getPkName())) {
                continue;
            }
            String name = field.getName();
            if (null == name) {
                continue;
            } else {
                if (bStokFlag) {
                    bStokFlag = false;
                } else {
                    appender.append(" AND ");
                }
                if (name.charAt(0) == '`' || name.charAt(0) == '"') {
                    appender.append(name);
                } else {
                    if (conn.getDsType() == TxcDbType.POSTGRESQL) {
                        appender.append(name.toLowerCase());
                    } else {
                        appendEscape(appender);
                        appender.append(name);
                        appendEscape(appender);
                    }
                }
                appender.append(" = ");
                appender.append('?');
            }
        }
        PreparedStatement pst = null;
        try {
            pst = conn.getTargetConnection().prepareStatement(appender.toString());
            List<Object> values = new ArrayList<Object>();
            List<Integer> types = new ArrayList<Integer>();
            getValuesAndTypesByPK(fields, values, types, meta);
            setParameterValues(pst, values, types);
            pst.execute();
        }finally {
            if(pst != null) {
                pst.close();
            }
        }

    }

    /**
     * insert by line
     * @param line
     * @param meta
     * @throws java.sql.SQLException
     */
    public void insertByLine(final TxcLine line, TxcTableMeta meta) throws SQLException {
        // The column list and the VALUES list both skip null-named fields, so their counts match
        // the values gathered by getValuesAndTypesAll. Example: fields a, b and c on MySQL give
        // INSERT INTO t(`a`, `b`, `c`) VALUES (?, ?, ?).
        final StringBuilder appender = new StringBuilder();
        List<TxcField> fields = line.getFieldsList();
        appender.append("INSERT INTO ");
        appender.append(meta.getTableName());
        appender.append("(");
        boolean bAndFlag = true;
        for (TxcField field : fields) {
            String name = field.getName();
            if (null == name) {
                continue;
            } else {
                if (bAndFlag) {
                    bAndFlag = false;
                } else {
                    appender.append(", ");
                }
                if (name.charAt(0) == '`' || name.charAt(0) == '"') {
                    appender.append(name);
                } else {
                    if (conn.getDsType() == TxcDbType.POSTGRESQL) {
                        appender.append(name.toLowerCase());
                    } else {
                        appendEscape(appender);
                        appender.append(name);
                        appendEscape(appender);
                    }
                }
            }
        }
        appender.append(")");
        appender.append(" VALUES ");
        appender.append("(");
        // One placeholder per named field, matching the column list.
        boolean bAndFlag1 = true;
        for (TxcField field : fields) {
            if (field.getName() == null) {
                continue;
            }
            if (bAndFlag1) {
                bAndFlag1 = false;
            } else {
                appender.append(", ");
            }
            appender.append('?');
        }
        appender.append(")");
        PreparedStatement pst = null;
        try {
            pst = conn.getTargetConnection().prepareStatement(appender.toString());
            List<Object> values = new ArrayList<Object>();
            List<Integer> types = new ArrayList<Integer>();
            getValuesAndTypesAll(fields, values, types);
            setParameterValues(pst, values, types);
            pst.execute();
        }finally {
            if(pst != null) {
                pst.close();
            }
        }
    }

    /**
     * delete by 列表 , 可批量执行
     * @param lines
     * @param meta
     * @throws java.sql.SQLException
     */
    public void deleteByPK(List<TxcLine> lines, TxcTableMeta meta) throws SQLException {
        // WHERE columns come from the table meta's primary-key names, appended as given, while
        // each line's values come from its key fields in field order. One prepared statement
        // serves all lines: each line is bound, added as a batch entry, and executeBatch runs them
        // together.
        final StringBuilder appender = new StringBuilder();
        appender.append("DELETE FROM ");
        appender.append(meta.getTableName());
        appender.append(" WHERE ");
        List<String> pks = meta.getPrimaryKeyOnlyName();
        boolean bStokFlag = true;
        for (String pk : pks) {
            if (bStokFlag) {
                bStokFlag = false;
            } else {
                appender.append(" AND ");
            }
            appender.append(pk);
            appender.append(" = ");
            appender.append("?");
        }
        PreparedStatement pst = null;
        try {
            pst = conn.getTargetConnection().prepareStatement(appender.toString());
            for (TxcLine line : lines) {
                // Fresh lists per line, so each batch entry binds only that line's key values,
                // starting from index 1.
                List<Object> values = new ArrayList<Object>();
                List<Integer> types = new ArrayList<Integer>();
                List<TxcField> fields = line.getFieldsList();
                for (TxcField field : fields) {
                    if (!field.isKey(meta.getPkName())) {
                        continue;
                    }
                    values.add(field.getValue());
                    types.add(field.getType());
                    // Binds everything gathered so far each time a key field is added; the binding
                    // made after the line's last key field is what addBatch records.
                    setParameterValues(pst, values, types);
                }
                pst.addBatch();
            }
            pst.executeBatch();
        }finally {
            if(pst != null) {
                pst.close();
            }
        }

    }

    /**
     * get the list of values and types from a list of fields
     * @param fields
     * @param values
     * @param types
     */
    private void getValuesAndTypesAll(final List<TxcField> fields, List<Object> values, List<Integer> types) {
        // Appends to the caller's lists rather than replacing them, which lets updateByPks add the
        // key values after these.
        for (TxcField field : fields) {
            if (field.getName() == null) {
                continue;
            }
            values.add(field.getValue());
            types.add(field.getType());
        }
    }

    /**
     * get the list of values and types from a list of fields where the fields are PK
     * @param fields
     * @param values
     * @param types
     * @param meta 表结构
     */
    private void getValuesAndTypesByPK(final List<TxcField> fields, List<Object> values, List<Integer> types, TxcTableMeta meta) {
        // Skips the same fields the WHERE builders skip: those with no name and those that are not
        // keys.
        for (TxcField field : fields) {
            if (field.getName() == null || !field.isKey(meta.getPkName())) {
                continue;
            }
            values.add(field.getValue());
            types.add(field.getType());
        }
    }

    /**
     * get the list of values and types from a list of fields where fields are not PK
     * @param fields
     * @param values
     * @param types
     */
    private void getValuesAndTypesByNonePK(final List<TxcField> fields, List<Object> values, List<Integer> types, TxcTableMeta meta) {
        // Keeps named non-key fields, the same set the PETADATA SET clause writes.
        for (TxcField field : fields) {
            if (field.getName() == null || field.isKey(meta.getPkName())) {
                continue;
            }
            values.add(field.getValue());
            types.add(field.getType());

        }
    }

    /**
     * setParameterValues
     * @param preparedStatement
     * @param values
     * @param columnTypes
     * @throws java.sql.SQLException
     */
    private void setParameterValues(PreparedStatement preparedStatement, List<Object> values, List<Integer> columnTypes) throws SQLException {
        // JDBC parameter indexes start at 1, hence index + 1. columnTypes is read at the same
        // position, so both lists must be aligned and of equal length.
        for (int index = 0; index < values.size(); index++) {
            setParameterValue(preparedStatement, index + 1, columnTypes.get(index), values.get(index));
        }
    }

    /**
     * set parameter values to a prepareStatement
     * @param preparedStatement
     * @param index
     * @param type
     * @param value
     * @throws java.sql.SQLException
     */
    public static void setParameterValue(PreparedStatement preparedStatement, int index, int type, Object value) throws SQLException {
        // A null value is bound with setNull using the given SQL type code, whatever that type is.
        if (value == null) {
            preparedStatement.setNull(index, type);
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Types other than DATE, TIME and TIMESTAMP go to Spring's StatementCreatorUtils,
            // which picks the setter for the type code.
            if (type != Types.DATE && type != Types.TIME && type != Types.TIMESTAMP) {
                StatementCreatorUtils.setParameterValue(preparedStatement, index, type, value);
            } else {
                // A date-like value is first read as epoch milliseconds from its string form; e.g.
                // "86400000" for TIMESTAMP binds one day after 1970-01-01T00:00:00Z.
                try {
                    if (type == Types.TIMESTAMP){
                        preparedStatement.setTimestamp(index, value == null ? null : new Timestamp(Long.parseLong(value
                            .toString())));
                    } else if (type == Types.TIME) {
                        preparedStatement.setTime(index, value == null ? null : new Time(Long.parseLong(value.toString())));
                    } else {
                        preparedStatement.setDate(index, value == null ? null : new Date(Long.parseLong(value.toString())));
                    }
                } catch (NumberFormatException e) {
                    // A value that is not a number is parsed with the default time zone as
                    // yyyy-MM-dd HH:mm:ss, e.g. "2000-01-02 03:04:05". It is bound with the
                    // setter that matches the column type.
                    try {
                        java.util.Date date = simpleDateFormat.parse(value.toString());
                        if (type == Types.TIMESTAMP) {
                            preparedStatement.setTimestamp(index, new Timestamp(date.getTime()));
                        } else if (type == Types.TIME) {
                            preparedStatement.setTime(index, new Time(date.getTime()));
                        } else {
                            preparedStatement.setDate(index, new Date(date.getTime()));
                        }
                    } catch (ParseException e1) {
                        // A value that matches neither form is wrapped in an unchecked
                        // RuntimeException.
                        throw new RuntimeException(e1);
                    }
                }
            }
        }
    }
}
