/*
 * Contract for per-statement parsers that capture row images around a SQL statement's execution. A
 * caller sets the result context, fetches the front and rear images using a statement and a
 * transaction id, and stores them with the setters. buildWhereClause turns an image back into a
 * key condition, and buildSelectSql gives the SELECT that reads those rows, optionally restricted
 * to the key columns.
 */
package com.taobao.txc.parser.sqlimage.api;

import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.SQLException;

public interface StatementParser {
    public TableInfo getTableInfo();

    public void setResultContext(TxcStatement resultContext);

    /**
     * 生成sql的前置查询
     */
    public TxcTable fetchFrontImage(TxcStatement stmt, String txId)
            throws SQLException;

    /**
     * 生成sql的后置查询
     */
    public TxcTable fetchRearImage(TxcStatement stmt, String txId)
            throws SQLException;

    public TxcTable fetchTableImage(TxcStatement stmt) throws SQLException;

    public TxcTable getFrontImage();

    /**
     * 设置sql生成的前置image
     */
    public void setFrontImage(TxcTable frontImage);

    public TxcTable fetchPkTable(TxcStatement stmt) throws SQLException;

    public TxcTable getRearImage();

    /**
     * 设置sql后置image
     */
    public void setRearImage(TxcTable rearImage);

    /**
     * 获取标实名称
     */
    public String getTableName() throws SQLException;

    public String getSelectSql() throws SQLException;

    public String buildSelectSql(boolean selectPkOnly) throws SQLException;

    public String buildImageSql(TxcStatement stmt) throws SQLException;

    public String buildWhereClause(TxcTable image);

    public String getWhereClause();
}
