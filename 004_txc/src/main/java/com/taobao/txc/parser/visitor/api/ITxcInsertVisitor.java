package com.taobao.txc.parser.visitor.api;

import com.taobao.txc.parser.struct.TxcField;

import java.sql.SQLException;
import java.util.List;

/**
 * Visitor for INSERT statements.
 */
public interface ITxcInsertVisitor extends ITxcVisitor {

    /**
     * The INSERT statement rebuilt from the parsed tree.
     */
    public String getUserSql() throws SQLException;

    /**
     * The primary key fields of each inserted row (per parameter row for a prepared batch), or
     * null when the column list holds no key column.
     */
    public List<List<TxcField>> getpks() throws SQLException;
}
