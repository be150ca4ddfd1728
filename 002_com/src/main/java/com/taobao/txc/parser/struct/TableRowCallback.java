/*
 * Adapts a table to Spring's JdbcTemplate row callback. For each result row it reads the row's
 * metadata and column count and passes them, with the result set, to the table's addLine.
 * SneakyThrows lets SQLException escape unchecked.
 */
package com.taobao.txc.parser.struct;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowCallbackHandler;

class TableRowCallback implements RowCallbackHandler {
    final TxcTable table;
    
    TableRowCallback(TxcTable table){
        this.table = table;
    }
    @Override
    @SneakyThrows
    public void processRow(ResultSet rs) {
        ResultSetMetaData rsmd = rs.getMetaData();
        int numColumns = rsmd.getColumnCount();
        this.table.addLine(rs, rsmd, numColumns);
    }

}
