package com.taobao.txc.parser.visitor.api;

import com.taobao.txc.parser.struct.TxcTable;

import java.sql.SQLException;

/**
 * Visitor for SELECT statements, used by the executors that lock the rows a select reads (FOR
 * UPDATE, LOCK IN SHARE MODE).
 */
public interface ITxcSelectVisitor extends ITxcVisitor {

    /**
     * SELECT over all columns of the table, or only over its primary key when onlyKeys is true;
     * the where condition is appended by the caller.
     */
    public String getSelectSql(boolean onlyKeys) throws SQLException;

    /**
     * A select of the rows of table, found by their primary key values.
     */
    public String getSelectSqlByPK(TxcTable table) throws SQLException;
}
