package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.annotation.JSONField;

import java.sql.SQLException;

/**
 * One undo record of a branch: the user SQL, its type, the rows before (front image) and after
 * (rear image) the statement, and the select and where condition that find those rows again at
 * rollback. The public fields go into the undo log JSON; xid and bid are only filled in while
 * rolling back.
 */
public class RollbackInfor {

    public String sql;
    public SqlType sqlType;
    public String selectSql;
    public String whereCondition;
    public String rollbackRule;

    /**
     * Never null, so TxcRuntimeContext.encode can refresh the arrays of a record without images
     * (the RT_JOURNEL record has none).
     */
    public TxcTable frontImage = new TxcTable();
    public TxcTable rearImage = new TxcTable();

    @JSONField(serialize = false)
    private String xid;

    @JSONField(serialize = false)
    private long bid;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public SqlType getSqlType() {
        return sqlType;
    }

    public void setSqlType(SqlType sqlType) {
        this.sqlType = sqlType;
    }

    public String getSelectSql() {
        return selectSql;
    }

    public void setSelectSql(String selectSql) {
        this.selectSql = selectSql;
    }

    public String getWhereCondition() {
        return whereCondition;
    }

    public void setWhereCondition(String whereCondition) {
        this.whereCondition = whereCondition;
    }

    public String getRollbackRule() {
        return rollbackRule;
    }

    public void setRollbackRule(String rollbackRule) {
        this.rollbackRule = rollbackRule;
    }

    public TxcTable getFrontImage() {
        return frontImage;
    }

    public void setFrontImage(TxcTable frontImage) {
        this.frontImage = frontImage;
    }

    public TxcTable getRearImage() {
        return rearImage;
    }

    public void setRearImage(TxcTable rearImage) {
        this.rearImage = rearImage;
    }

    /**
     * Both the field and the getter are marked, because fastjson serializes through public getters
     * as well as fields.
     */
    @JSONField(serialize = false)
    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    @JSONField(serialize = false)
    public long getBid() {
        return bid;
    }

    public void setBid(long bid) {
        this.bid = bid;
    }

    /**
     * Checks that the record can be rolled back: DELETE and UPDATE need the rows before the
     * statement, INSERT types the rows after it, and an UPDATE must see the same number of rows in
     * both images. Without a where condition the rows cannot be found again.
     */
    public void txcLogChecker() throws SQLException {
        // This is checked before the switch, because switching on a null enum throws
        // NullPointerException.
        if (sqlType == null) {
            throw new SQLException("undo log without sql type: " + sql);
        }
        switch (sqlType) {
            case DELETE:
                if (frontImage == null || frontImage.linesNum() == 0) {
                    throw new SQLException("undo log of delete has no front image: " + sql);
                }
                break;
            case UPDATE:
                // Only the counts are compared. Zero rows in both images passes, but 3 front rows
                // against 2 rear rows fails.
                if (frontImage == null || rearImage == null || frontImage.linesNum() != rearImage.linesNum()) {
                    throw new SQLException("undo log of update has different front and rear images: " + sql);
                }
                break;
            case INSERT:
            case INSERT_ON_DUPLICATE_UPDATE:
                if (rearImage == null || rearImage.linesNum() == 0) {
                    throw new SQLException("undo log of insert has no rear image: " + sql);
                }
                break;
            // Other types, such as SELECT_FOR_UPDATE, pass without any image check.
            default:
                break;
        }
        // This applies to every type, including those the switch lets through.
        if (whereCondition == null || whereCondition.isEmpty()) {
            throw new SQLException("undo log without where condition: " + sql);
        }
    }

    /**
     * Multi-line dump of the record with both images; it reads the serialized line arrays, so it
     * is only meaningful after TxcRuntimeContext.encode.
     */
    public String toString1() {
        StringBuilder sb = new StringBuilder();
        sb.append("sql:").append(sql).append("\n");
        sb.append("sqlType:").append(sqlType).append("\n");
        sb.append("selectSql:").append(selectSql).append("\n");
        sb.append("whereCondition:").append(whereCondition).append("\n");
        sb.append("rollbackRule:").append(rollbackRule).append("\n");
        // line is null before encode, so an image is printed as empty rather than failing.
        sb.append("frontImage:\n").append(frontImage == null || frontImage.line == null ? "" : frontImage.toString1());
        sb.append("rearImage:\n").append(rearImage == null || rearImage.line == null ? "" : rearImage.toString1());
        return sb.toString();
    }

    @Override
    public String toString() {
        // Images are left out, to keep single log lines short.
        return String.format("[%s] [%s] [%s %s] [%s]", sqlType, sql, selectSql, whereCondition,
                rollbackRule);
    }
}
