/*
 * Keeps the undo record of one transaction branch: its xid, branch id, accumulated write keys and
 * one RollbackInfor per data-changing statement with its front and rear row images. addUndoLog
 * builds each entry from a visitor. encode copies every working list into the arrays that fastjson
 * serializes, and decode copies those arrays back into the lists after parsing. When analyze
 * logging is on, a cost record is also kept for each entry.
 */
package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TxcRuntimeContext {
    private static final LoggerWrap logger = LoggerInit.logger;

    public long id = 0;
    public String xid;
    public String writeKeys;
    /**
     * A value above zero marks the branch as registered, as isRegistBranch checks.
     */
    public long branchId = 0;

    @JSONField(serialize = false)
    private List<RollbackInfor> inforList = new ArrayList<RollbackInfor>();

    @JSONField(serialize = false)
    private List<RollbackInfoCost> inforCostList = new ArrayList<RollbackInfoCost>();
    public RollbackInfor[] info;

    public int status;
    public String server;

    /**
     * Fixed at construction; getRT measures total elapsed time from it.
     */
    @JSONField(serialize = false)
    private final long start;

    /**
     * Moving checkpoint that getRTFromLastPoint resets on every call.
     */
    @JSONField(serialize = false)
    private long start0;

    /**
     * Set by TxcLogManager.flushUndoLog once the undo log of this branch is written.
     */
    @JSONField(serialize = false)
    private boolean undoLogFlushed = false;

    public void setUndoLogFlushed(boolean undoLogFlushed) {
        this.undoLogFlushed = undoLogFlushed;
    }

    public TxcRuntimeContext() {
        start = System.currentTimeMillis();
        start0 = System.currentTimeMillis();
    }

    @JSONField(serialize = false)
    private RollbackInfoCost rollbackInfoCost = new RollbackInfoCost();

    private class RollbackInfoCost {
        public long sequence = 0;
        public long frontImage = 0;
        public long self = 0;
        public long rearImage = 0;
    }

    public TxcRuntimeContext setFrontImageCost(long cost) {
        rollbackInfoCost.frontImage = cost;
        return this;
    }

    public TxcRuntimeContext setRearImageCost(long cost) {
        rollbackInfoCost.rearImage = cost;
        return this;
    }

    public TxcRuntimeContext setSqlCost(long cost) {
        rollbackInfoCost.self = cost;
        return this;
    }

    /**
     * Each entry must carry both a front and a rear image, since both are dereferenced. The arrays
     * are rebuilt on every call, so entries added after an earlier encode are included.
     */
    public String encode() {
        info = new RollbackInfor[inforList.size()];
        inforList.toArray(info);

        for (RollbackInfor rollbackInfor : info) {
            TxcTable t = rollbackInfor.frontImage;
            t.line = new TxcLine[t.getLinesList().size()];
            t.getLinesList().toArray(t.line);
            for (TxcLine line : t.line) {
                line.fields = new TxcField[line.getFieldsList().size()];
                line.getFieldsList().toArray(line.fields);
            }
            t = rollbackInfor.rearImage;
            t.line = new TxcLine[t.getLinesList().size()];
            t.getLinesList().toArray(t.line);
            for (TxcLine line : t.line) {
                line.fields = new TxcField[line.getFieldsList().size()];
                line.getFieldsList().toArray(line.fields);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(rollbackInfor.toString1());
            }
        }
        return JSON.toJSONString(this, SerializerFeature.WriteDateUseDateFormat);
    }

    /**
     * After parsing, only the arrays are filled, so each list is cleared and refilled from its
     * array. An entry whose array is null or empty keeps whatever list the parsed object was built
     * with.
     */
    public static TxcRuntimeContext decode(String jsonString) {

        TxcRuntimeContext c = JSON.parseObject(jsonString, TxcRuntimeContext.class);
        if (c.info != null && c.info.length > 0) {
            c.inforList.clear();

            for (RollbackInfor r : c.info) {
                TxcTable t = r.getFrontImage();
                if (t.line != null && t.line.length > 0) {
                    t.getLinesList().clear();
                    for (TxcLine line : t.line) {
                        if (line.fields != null && line.fields.length > 0) {
                            line.getFieldsList().clear();
                            for (TxcField field : line.fields) {
                                line.getFieldsList().add(field);
                            }
                        }
                        t.getLinesList().add(line);
                    }
                }
                t = r.getRearImage();
                if (t.line != null && t.line.length > 0) {
                    t.getLinesList().clear();
                    for (TxcLine line : t.line) {
                        if (line.fields != null && line.fields.length > 0) {
                            line.getFieldsList().clear();
                            for (TxcField field : line.fields) {
                                line.getFieldsList().add(field);
                            }
                        }
                        t.getLinesList().add(line);
                    }
                }
                c.inforList.add(r);
            }
        }
        return c;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getBranchId() {
        return branchId;
    }

    public void setBranchId(long branch_id) {
        this.branchId = branch_id;
    }

    public List<RollbackInfor> getInforList() {
        return inforList;
    }

    public void addInfor(RollbackInfor undoLogInfor) {
        this.inforList.add(undoLogInfor);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getWriteKeys() {
        return writeKeys;
    }

    /**
     * Empty input is ignored, and keys are joined with semicolons: appending "a" then "b" gives
     * "a;b".
     */
    public void appendWriteKeys(String writeKeys) {
        if (StringUtils.isEmpty(writeKeys)) {
            return;
        }
        if (StringUtils.isEmpty(this.writeKeys)) {
            this.writeKeys = writeKeys;
        } else {
            this.writeKeys = String.format("%s;%s", this.writeKeys, writeKeys);
        }
    }

    public long getRT() {
        return System.currentTimeMillis() - this.start;
    }

    public boolean isRegistBranch() {
        return this.branchId > 0;
    }

    /**
     * Returns the time since the previous call, or since construction on the first call, and moves
     * the checkpoint to now. Two calls 40 ms apart return roughly 40 for the second.
     */
    public long getRTFromLastPoint() {
        long fromLastPoint = System.currentTimeMillis() - start0;
        start0 = System.currentTimeMillis();
        return fromLastPoint;
    }

    /**
     * A statement that left both images empty adds nothing. The where condition is taken from the
     * front image for DELETE and UPDATE, which hold the rows as they were before. For the INSERT
     * forms it is taken from the rear image, which holds the rows as they are after.
     */
    public void addUndoLog(ITxcVisitor sqlVisitor) throws SQLException {
        TxcTable front = sqlVisitor.getFrontImage();
        TxcTable rear = sqlVisitor.getRearImage();

        if (front.linesNum() == 0 && rear.linesNum() == 0) {
            return;
        }

        RollbackInfor txcLog = new RollbackInfor();
        txcLog.setSql(sqlVisitor.getSQLExplain().getInputSql());
        txcLog.setSqlType(sqlVisitor.getSQLExplain().getSqlType());
        txcLog.setSelectSql(sqlVisitor.getSelectSql());
        txcLog.setFrontImage(front);
        txcLog.setRearImage(rear);
        txcLog.setRollbackRule(sqlVisitor.getRollbackRule());
        switch (sqlVisitor.getSQLExplain().getSqlType()) {
            case DELETE:
                txcLog.setWhereCondition(sqlVisitor.getWhereCondition(front));
                break;
            case UPDATE:
                txcLog.setWhereCondition(sqlVisitor.getWhereCondition(front));
                break;
            case INSERT:
                txcLog.setWhereCondition(sqlVisitor.getWhereCondition(rear));
                break;
            case INSERT_ON_DUPLICATE_UPDATE:
                txcLog.setWhereCondition(sqlVisitor.getWhereCondition(rear));
                break;
            default:
                // Any other statement type is rejected, and nothing is added to the list.
                throw new SQLException("unsupported sqltype:" + sqlVisitor.getSQLExplain().getSqlType().value());
        }
        // The entry is checked before it is appended, so a failing check leaves the list
        // unchanged.
        txcLog.txcLogChecker();
        addInfor(txcLog);
        addInforCost();

    }


    /**
     * The cost is stored and replaced by a fresh record only when analyze logging is on. Otherwise
     * the same record is simply overwritten for the next statement.
     */
    private void addInforCost() {
        if (logger.isAnalyzeEnabled()) {
            rollbackInfoCost.sequence = AnalyzeLogger.getInstance().getNextSequence();
            inforCostList.add(rollbackInfoCost);

            rollbackInfoCost = new RollbackInfoCost();
        }
    }


    /**
     * One "sequence/front/self/rear" group per stored cost, separated by commas, for example
     * "7/3/5/2,8/1/4/0". It is empty when nothing was stored.
     */
    @JSONField(serialize = false)
    public String getInforCosts() {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;

        for (RollbackInfoCost cost : inforCostList) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(",");
            }
            sb.append(cost.sequence).append('/')
                    .append(cost.frontImage).append('/')
                    .append(cost.self).append('/')
                    .append(cost.rearImage);
        }

        return sb.toString();
    }
}
