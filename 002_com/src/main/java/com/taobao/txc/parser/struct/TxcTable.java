/*
 * Describes a table's data during a transaction: schema, table name, alias, naming metadata, and
 * the rows loaded by running a SQL query. Each row is a line of named, typed fields. Rows are
 * loaded through a JDBC connection or a Spring JdbcTemplate. Because the rows list is not
 * serialized, the public line array carries the rows in JSON once the runtime context fills it.
 * Text helpers render the rows for logs.
 */
package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.annotation.JSONField;
import com.taobao.txc.parser.meta.NameSegment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * TXC事务过程中对表数据的描述
 *
 */



public class TxcTable {
    
    /**
     * Kept out of JSON; new lines receive it, and its key column name drives getFieldsByTableName.
     */
    @JSONField(serialize = false)
    private NameSegment meta;
    
    public String schemaName;
    
    public String tableName;
    
    public String alias;
    
    /**
     * Live rows; each load clears the list first, so a load replaces earlier rows instead of
     * appending.
     */
    @JSONField(serialize = false)
    List<TxcLine> rows = new ArrayList<TxcLine>();

    /**
     * Serialized copy of rows, filled before encoding and read back after decoding.
     */
    public TxcLine[] line;
    
    /**
     * Replaces the list instead of clearing it, so a list obtained earlier from getRows keeps its
     * old contents.
     */
    public void clearRows() {
        this.rows = new ArrayList<TxcLine>();
    }
    
    public int getRowCount(){
        return rows.size();
    }

    public List<TxcLine> getRows(){
        return this.rows;
    }
    
    /**
     * JDBC columns are numbered from 1, hence the loop from 1 to numColumns inclusive; each field
     * records the column name, its java.sql.Types code and the raw object value.
     */
    final void addRow(ResultSet rs, ResultSetMetaData rsmd, int numColumns) throws SQLException {
        List<TxcField> fieldList = new ArrayList<TxcField>(numColumns);

        for (int i = 1; i <= numColumns; ++i) {
            TxcField field = new TxcField();
            field.setName(rsmd.getColumnName(i));
            field.setType(rsmd.getColumnType(i));
            field.setValue(rs.getObject(i));
            fieldList.add(field);
        }

        TxcLine line = new TxcLine();
        line.setLineParser(this.getMeta());
        line.setFieldList(fieldList);
        this.rows.add(line);
    }
    
    public void loadViaTemplate(JdbcTemplate template, String sql) {
        rows.clear();
        // TableRowCallback receives one call per result row and adds the rows.
        template.query(sql,  new TableRowCallback(this) );
    }
    
    public void loadViaConnection(Connection connection, String sql) throws SQLException {
        rows.clear();
        Statement stmt = null;
        ResultSet rs = null;
        // The catch rethrows the same exception; the finally closes the result set and then the
        // statement, even on failure.
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int numColumns = rsmd.getColumnCount();

            while (rs.next()) {
                addRow(rs, rsmd, numColumns);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }
    
    /**
     * Needs meta set, since it supplies the key column name; for each row, returns the first field
     * with that name, ignoring case.
     */
    public List<TxcField> getFieldsByTableName() {
        String tblName = this.getMeta().getKeyColumnName();
        List<TxcField> iflist = new MatchingFields(this, tblName);
        
        return iflist;
    }
    
    public NameSegment getMeta() {
        return meta;
    }
    
    public void setMeta(NameSegment meta) {
        this.meta = meta;
    }
    
    
    @Override
    public String toString() {
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {

            for (TxcField field : rows.get(i).getFieldList()) {
                
                // Only these character, integer, numeric and array types are appended, with no
                // separators; other types such as dates or decimals are skipped.
                switch( field.getType() ){
                case Types.LONGNVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.NUMERIC:
                case Types.INTEGER:
                case Types.VARCHAR:
                case Types.ARRAY: sb.append( field.getValue() ); break;
                }
            }
            
        }

        return sb.toString();
    }

    /**
     * Reads the line array, not rows, so line must be filled first, by encode or by decoding.
     */
    public String getLinesText(){
        StringBuilder sb = new StringBuilder();
        
        for(TxcLine fline : line){
            sb.append(fline.toString()).append("\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Rows (1,'a') and (2,'b') give "1:a:\n2:b:\n"; a null value prints as null.
     */
    public String getValuesText(){
        StringBuilder  sb = new StringBuilder();
        
        for (int i = 0; i < rows.size(); i++) {

            for (TxcField field : rows.get(i).getFieldList()) {
                sb.append(field.getValue());
                sb.append(":");
            }
            sb.append("\n");
        }

        return sb.toString();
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
