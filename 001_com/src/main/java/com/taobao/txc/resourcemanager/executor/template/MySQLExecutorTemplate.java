/*
 * Builds and runs parameterized UPDATE, INSERT and DELETE statements that write a TxcLine's field
 * values into the table described by TxcTableMeta, using the target connection of the wrapped
 * ITxcConnection. Each statement method first assembles SQL text with one '?' per column it names.
 * It then collects values and JDBC type codes in that same order through the private helpers and
 * binds them with setParameterValues before executing. Identifier quoting depends on the
 * connection's database type, and setParameterValue converts date and time values before binding.
 */
package com.taobao.txc.resourcemanager.executor.template;

import com.alibaba.fastjson.JSON;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.StatementCreatorUtils;

/**
 * Holds no state beyond the connection, so one instance can issue several statements on it; only
 * the statements it prepares are closed here, never the connection.
 */
public class MySQLExecutorTemplate {
    private final static LoggerWrap logger = LoggerInit.logger;
    
    /**
     * Supplies both the database type that drives quoting and the target JDBC connection each
     * statement is prepared on.
     */
    private final ITxcConnection conn;

    public MySQLExecutorTemplate(ITxcConnection conn) throws SQLException {
        this.conn = conn;
    }
    
    /**
     * Every type except Oracle and PostgreSQL gets backtick quoting, so a column or table name is wrapped as `name`
     * (a table named by a keyword, e.g. `order`, then works).
     */
    private void appendEscape(StringBuilder sb) throws SQLException {
    	if(conn.getDsType()!= TxcDbType.ORACLE && conn.getDsType()!= TxcDbType.POSTGRESQL)
    		sb.append('`');
    }

    /**
     * Writes the line's named fields into the row selected by its key fields. Binding follows the
     * text layout: first the SET values, then the key values. A key column outside PETADATA
     * therefore appears in both lists and is bound twice. For PETADATA, key columns are left out
     * of SET, and appendValuesAndTypesExcludingPK skips them too, so the counts still line up.
     */
    public void updateByPks(TxcLine line, TxcTableMeta meta) throws SQLException {
        StringBuilder appender = new StringBuilder();

        appender.append("UPDATE ");
        appendEscape(appender);
        appender.append(meta.getTableName());
        appendEscape(appender);
        appender.append(" SET ");
        List<TxcField> fields = line.getFieldsList();

        // Marks the first column written, so the ", " separator goes only between entries.
        boolean bStokFlag = true;
        for (TxcField field : fields) {
            // Example: fields id (key) and name give SET `name`=? on PETADATA but SET `id`=?,
            // `name`=? on MySQL.
            if (conn.getDsType() == TxcDbType.PETADATA && field.isKey(meta.getPkName())) {
                continue;
            }

            String name = field.getName();
            if (name == null) {
                continue;
            }

            if (bStokFlag) {
                bStokFlag = false;
            } else {
                appender.append(", ");
            }
            // A name already starting with a backtick or double quote is copied unchanged so it is
            // not quoted twice; charAt(0) requires the name to be non-empty.
            if(name.charAt(0)=='`' || name.charAt(0)=='"'){
            	appender.append(name);
            }else{
                // The name is written unquoted for PostgreSQL, which folds unquoted identifiers to
                // lower case, so lower-casing keeps the same form.
                if(conn.getDsType() == TxcDbType.POSTGRESQL){
                	appender.append(name.toLowerCase());
                }else{
                	appendEscape(appender);
                	appender.append(name);
                	appendEscape(appender);
                }
            }
            appender.append("=");
            appender.append('?');
        }

        // The values for these placeholders come from appendValuesAndTypesOfPK, which walks the
        // fields in the same order with the same isKey test and null-name skip.
        appender.append(" WHERE ");
        boolean bStokFlag1 = true;
        for (TxcField field : fields) {
            if (field.isKey(meta.getPkName())) {
                String name = field.getName();
                if (name == null) {
                    continue;
                }
                if (bStokFlag1) {
                    bStokFlag1 = false;
                } else {
                    appender.append(" AND ");
                }
                if(name.charAt(0)=='`' || name.charAt(0)=='"'){
                	appender.append(name);
                }else{
	                if(conn.getDsType() == TxcDbType.POSTGRESQL){
	                	appender.append(name.toLowerCase());
	                }else{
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
            // Logs the complete SQL text, placeholders included, at info level before it is
            // prepared.
            logger.info("sql:" + appender.toString());
            pst = conn.getTargetConnection().prepareStatement(appender.toString());

            List<Object> values = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            if (conn.getDsType() == TxcDbType.PETADATA) {
                appendValuesAndTypesExcludingPK(fields, values, types, meta);
            } else {
                getValuesAndTypesAll(fields, values, types);
            }
            
            // Key values always follow the SET values, matching the order of the placeholders in
            // the text.
            appendValuesAndTypesOfPK(fields, values, types, meta);
            
            setParameterValues(pst, values, types);
            pst.execute();
        } finally {
            if (pst != null) {
                pst.close();
            }
        }
    }

    /**
     * Uses the caller's rule text verbatim as the SET clause and turns every named field of the
     * line into an equality condition. The bound values are exactly the named fields in field
     * order, one per WHERE placeholder, so any '?' inside rule would shift every binding after it.
     */
    public void updateByRule(TxcLine line, TxcTableMeta meta, String rule) throws SQLException {
        StringBuilder appender = new StringBuilder();
        appender.append("UPDATE ");
        appendEscape(appender);
        appender.append(meta.getTableName());
        appendEscape(appender);
        appender.append(" SET ");
        appender.append(rule);
        appender.append(" WHERE ");
        boolean bStokFlag = true;
        List<TxcField> fields = line.getFieldsList();
        for (TxcField field : fields) {
            String name = field.getName();
            if (name == null) {
                continue;
            }
            if (bStokFlag) {
                bStokFlag = false;
            } else {
                appender.append(" AND ");
            }
            if(name.charAt(0)=='`' || name.charAt(0)=='"'){
            	appender.append(name);
            }else{
                if(conn.getDsType() == TxcDbType.POSTGRESQL){
                	appender.append(name.toLowerCase());
                }else{
                	appendEscape(appender);
                	appender.append(name);
                	appendEscape(appender);
                }
            }
            appender.append(" = ");
            appender.append('?');
        }
        
        PreparedStatement pst = null;
        try {
            pst = conn.getTargetConnection().prepareStatement(appender.toString());
            
            List<Object> values = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            getValuesAndTypesAll(fields, values, types);
            
            setParameterValues(pst, values, types);
            pst.execute();
        } finally {
            if (pst != null) {
                pst.close();
            }
        }
    }

    /**
     * Inserts one row whose column list and VALUES list both come from the line's named fields in
     * the same order; e.g. fields a and b on MySQL give INSERT INTO `t`(`a`, `b`) VALUES (?, ?).
     */
    public void insertByLine(TxcLine line, TxcTableMeta meta) throws SQLException {
        StringBuilder appender = new StringBuilder();

        List<TxcField> fields = line.getFieldsList();
        
        appender.append("INSERT INTO ");
        appendEscape(appender);
        appender.append(meta.getTableName());
        appendEscape(appender);
        appender.append("(");

        boolean bAndFlag = true;
        for (TxcField field : fields) {
            String name = field.getName();
            if (name == null) {
                continue;
            }
            if (bAndFlag) {
                bAndFlag = false;
            } else {
                appender.append(", ");
            }
            if(name.charAt(0)=='`' || name.charAt(0)=='"'){
            	appender.append(name);
            }else{
	            if(conn.getDsType() == TxcDbType.POSTGRESQL){
	            	appender.append(name.toLowerCase());
	            }else{
	            	appendEscape(appender);
	            	appender.append(name);
	            	appendEscape(appender);
	            }
            }
        }

        appender.append(")");

        appender.append(" VALUES ");
        appender.append("(");

        // One placeholder is written per named field, to match the one value per named field that
        // getValuesAndTypesAll binds.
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
            
            List<Object> values = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            getValuesAndTypesAll(fields, values, types);
            
            setParameterValues(pst, values, types);
            pst.execute();
        } finally {
            if (pst != null) {
                pst.close();
            }
        }
    }

    /**
     * Deletes many rows with one prepared statement run as a batch. The WHERE text is built once
     * from the table's key column names, and each line then adds one batch entry with its own key
     * values.
     */
    public void deleteByPK(List<TxcLine> lines, TxcTableMeta meta) throws SQLException {
        StringBuilder appender = new StringBuilder();
        appender.append("DELETE FROM ");
        appendEscape(appender);
        appender.append(meta.getTableName());
        appendEscape(appender);

        appender.append(" WHERE ");
        // These metadata names are written as they come, without appendEscape or lower-casing,
        // unlike the field names in the other methods.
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
            
            // Each line gets fresh lists, so values from one line never carry into the next batch
            // entry.
            for (TxcLine line : lines) {
                List<Object> values = new ArrayList<>();
                List<Integer> types = new ArrayList<>();
                for (TxcField field : line.getFieldsList()) {
                    if (field.isKey(meta.getPkName())) {
                        values.add(field.getValue());
                        types.add(field.getType());
                        // The list is rebound from parameter 1 each time a key field is found.
                        // After the loop, parameter i holds the line's i-th key field in field
                        // order, and that order must match getPrimaryKeyOnlyName.
                        setParameterValues(pst, values, types);
                    }
                }
                pst.addBatch();
            }
            // Runs all entries at once; with an empty lines list nothing is added before it.
            pst.executeBatch();
        } finally {
            if (pst != null) {
                pst.close();
            }
        }
    }
    
    /**
     * Collects the value and type of every field that has a name, in list order. The two lists
     * grow together, so index i of each describes the same parameter.
     */
    private void getValuesAndTypesAll(List<TxcField> fields, List<Object> values, List<Integer> types) {
        for (TxcField field : fields) {
            if (field.getName() == null) {
                continue;
            }
            values.add(field.getValue());
            types.add(field.getType());
        }
    }
    
    /**
     * Appends only named key fields, in the order the WHERE clause of updateByPks lists them.
     */
    private void appendValuesAndTypesOfPK(List<TxcField> fields, List<Object> values, List<Integer> types, TxcTableMeta meta) {
        for (TxcField field : fields) {
            if (field.getName() != null && field.isKey(meta.getPkName())) {
                values.add(field.getValue());
                types.add(field.getType());
            }
        }
    }
    
    /**
     * Mirrors the PETADATA SET clause, which skips key fields and unnamed fields in the same way.
     */
    private void appendValuesAndTypesExcludingPK(List<TxcField> fields, List<Object> values, List<Integer> types, TxcTableMeta meta) {
        for (TxcField field : fields) {
            if (field.getName() != null && !field.isKey(meta.getPkName())) {
                values.add(field.getValue());
                types.add(field.getType());
            }
        }
    }
    
    /**
     * Binds the parallel lists to parameters 1..n, where n is values.size(); types must be at
     * least that long.
     */
    private void setParameterValues(PreparedStatement preparedStatement, List<Object> values, List<Integer> columnTypes)
            throws SQLException {
        for (int index = 0; index < values.size(); index++) {
            setParameterValue(preparedStatement, index + 1, columnTypes.get(index), values.get(index));
        }
    }

    /**
     * A null value is bound with setNull and the given type code. DATE, TIME and TIMESTAMP values
     * are first read as epoch milliseconds from toString(); e.g. "1000" with TIMESTAMP becomes new
     * Timestamp(1000L). Every other type is handed to Spring's StatementCreatorUtils.
     */
    public static void setParameterValue(PreparedStatement preparedStatement, int index, int type, Object value)
            throws SQLException {
        if (value == null) {
            preparedStatement.setNull(index, type);
        } else {
        	// Built on each call and used only by the string fallback in the outer catch.
        	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (type == java.sql.Types.DATE || type == java.sql.Types.TIME || type == java.sql.Types.TIMESTAMP) {
                try {
                	if(type == java.sql.Types.TIMESTAMP){
                		preparedStatement.setTimestamp(index, value == null ? null : new Timestamp(Long.parseLong(value.toString())));
                	}else if(type == java.sql.Types.TIME){
                		preparedStatement.setTime(index, value == null ? null : new Time(Long.parseLong(value.toString())));
                	}else{
	                	// For DATE only, a non-numeric value is next tried as JSON through
	                	// fastjson into java.sql.Date. If that also fails, the original
	                	// NumberFormatException is rethrown into the outer catch, which tries the
	                	// yyyy-MM-dd HH:mm:ss pattern.
	                	try{
	                		preparedStatement.setDate(index, value == null ? null :new Date(Long.parseLong(value.toString())));
	                	}catch(NumberFormatException ex){
	                		try {
	                			Date date =JSON.parseObject(value.toString(), java.sql.Date.class);
	        					preparedStatement.setDate(index, date);
	        				}catch(Throwable tx){
	        					logger.info("Unknown Date: " + type + " " + value);
	        					throw ex;
	        				}
	                	}
                	}
                } catch (NumberFormatException e) {
                	// value is not epoch millis; fall back to a formatted date-time string
                	try {
						// Parsed in the default time zone; the resulting millis feed whichever of
						// the three types was asked for, and a string matching no accepted form
						// ends in a RuntimeException wrapping the ParseException.
						java.util.Date date = simpleDateFormat.parse(value.toString());
						if (type == java.sql.Types.TIMESTAMP) {
							preparedStatement.setTimestamp(index, new Timestamp(date.getTime()));
						} else if (type == java.sql.Types.TIME) {
							preparedStatement.setTime(index, new Time(date.getTime()));
						} else {
							preparedStatement.setDate(index, new Date(date.getTime()));
						}
					} catch (ParseException e1) {
						throw new RuntimeException(e1);
					}
                }
            } else {
                    StatementCreatorUtils.setParameterValue(preparedStatement, index, type, value);
            }
        }
    }
}
