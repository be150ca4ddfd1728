/*
 * Holds one transaction branch's execution context: global id, branch id, status, server,
 * colon-joined write keys, and rollback records that recordSqlChange builds from a parser's
 * current and original tables. The rollback list and each table's row list are marked not to
 * serialize. So encode copies them, and each line's field list, into the public arrays info, line
 * and fields before writing JSON, and decode copies those arrays back into the lists. Call encode
 * after all records are added. The elapsed-time helpers measure from construction or from the
 * previous call.
 */
package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.api.TxcTableParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 记录一个事务过程中保留的执行上下文，以及相关的元数据。
 *
 */

public class TxcRuntimeContext {
    private static final LoggerWrap logger = LoggerInit.logger;

    public long id = 0L;
    
    public String xid; //globalTransactionId
    
    public String writeKeys; //当前事务写入数据的键，以冒号拼接
    
    public long branchId = 0L;
    
    /**
     * Working list filled by recordSqlChange and kept out of JSON; encode mirrors it into info and
     * decode rebuilds it.
     */
    @JSONField(serialize = false)
    private List<RollbackInfor> rollbackInfos = new ArrayList(); //回滚数据列表

    /**
     * Array form of rollbackInfos, only current right after encode or decode.
     */
    public RollbackInfor[] info; //序列化回滚数据列表
    
    //上下文状态
    public int status;
    
    public String server;
    
    /**
     * Set once per instance; a decoded context holds the time it was decoded, not the original
     * start.
     */
    @JSONField(serialize = false)
    private final long start = System.currentTimeMillis();

    /**
     * Reset by every elapsedSinceLastCall, so each call measures from the previous one.
     */
    @JSONField(serialize = false)
    private long start0 = System.currentTimeMillis();

    /**
     * 对当前对象进行序列化
     *
     */
    public  String encode(){
        // Snapshot of the list at call time; records added later reach info only when encode runs
        // again.
        info = new RollbackInfor[rollbackInfos.size()];
        rollbackInfos.toArray(info);
        // Both images must be non-null here; each table's rows and each line's field list are
        // copied into arrays so the JSON carries them.
        for (RollbackInfor infor : info) {
            TxcTable table = infor.frontImage;
            table.line = new TxcLine[table.getRows().size()];
            table.getRows().toArray(table.line);
            
            for (TxcLine line : table.line) {
                line.fields = new TxcField[line.getFieldList().size()];
                line.getFieldList().toArray(line.fields);
            }
            
            table = infor.rearImage;
            table.line = new TxcLine[table.getRows().size()];
            table.getRows().toArray(table.line);
            for (TxcLine line : table.line) {
                line.fields = new TxcField[line.getFieldList().size()];
                line.getFieldList().toArray(line.fields);
            }
            if(logger.isDebugEnabled()){
                logger.debug(infor.toLogString());
            }
        }
        // WriteDateUseDateFormat writes Date values as formatted text instead of epoch
        // milliseconds.
        return JSON.toJSONString(this, SerializerFeature.WriteDateUseDateFormat);
    }

    /**
     * 反序列化
     *
     */
    public static TxcRuntimeContext decode(String str){

        // Parsing runs the field initializers, so rollbackInfos starts as a new empty list and
        // start is the decode time.
        TxcRuntimeContext context = JSON.parseObject(str,TxcRuntimeContext.class);
        // Without an info array, the context is returned with an empty rollback list.
        if(context.info != null && context.info.length >0){
            context.rollbackInfos.clear();
            for(RollbackInfor info : context.info){
                TxcTable table = info.getFrontImage();
                // A table with no line array keeps its row list as constructed; a line with no
                // fields array is still added, keeping its own field list.
                if(table.line != null && table.line.length >0){
                    table.getRows().clear();
                    for(TxcLine line : table.line){
                        if(line.fields != null && line.fields.length >0){
                            line.getFieldList().clear();
                            for(TxcField field : line.fields){
                                line.getFieldList().add(field);
                            }
                        }
                        table.getRows().add(line);
                    }
                }
                table = info.getRearImage();
                if(table.line != null && table.line.length >0){
                    table.getRows().clear();
                    for(TxcLine line : table.line){
                        if(line.fields != null && line.fields.length >0){
                            line.getFieldList().clear();
                            for(TxcField field : line.fields){
                                line.getFieldList().add(field);
                            }
                        }
                        table.getRows().add(line);
                    }
                }
                context.rollbackInfos.add(info);
            }
            return context;
        }else{
            return context;
        }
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


    public void setBranchId(long branchId) {
        this.branchId = branchId;
    }


    public List<RollbackInfor> getRollbackInfos() {
        return rollbackInfos;
    }


    public void addRollbackInfo(RollbackInfor rollbackInfor) {
        this.rollbackInfos.add(rollbackInfor);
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
     * Joins keys with colons and ignores null or empty input; appending "k1" then "k2" gives
     * "k1:k2".
     */
    public void appendWriteKeys(String writeKey) {
        if(StringUtils.isEmpty(writeKey)){
            return;
        }
        if(StringUtils.isEmpty(this.writeKeys)){
            this.writeKeys = writeKey;
        }else{
            this.writeKeys = String.format("%s:%s", this.writeKeys, writeKey);
        }
        
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - this.start;
    }


    /**
     * Only a positive branch id counts; the default 0 means none was assigned.
     */
    public boolean hasBranchId() {
        if(this.branchId > 0L){
            return true;
        }
        return false;
    }


    /**
     * Returns milliseconds since construction on the first call, then since the previous call;
     * calls at 100 ms and 250 ms after creation return 100 and 150.
     */
    public long elapsedSinceLastCall() {
        long thistime = System.currentTimeMillis() - start0;
        start0 = System.currentTimeMillis();
        return thistime;
    }


    /**
     * Turns one executed statement into a rollback record and appends it; the parser's current and
     * original tables must already be loaded, and when both are empty nothing is recorded.
     */
    public void recordSqlChange(TxcTableParser parser) 
        throws SQLException {
        
        TxcTable rear = parser.getCurrentTable();
        
        TxcTable forw = parser.getOriginalTable();
        
        //如果前后映像都为空，不记录回滚数据
        if(rear.getRowCount() == 0 && forw.getRowCount() == 0){
            return;
        }
        
        //创建描述本次变更的回滚信息对象
        RollbackInfor infor = new RollbackInfor();
        //设置schema和变更类型
        infor.setSchemaName(parser.getSchemaName());
        infor.setSqlType(parser.getSqlTypeOf());
        
        //设置条件语句
        infor.setWhereClause(parser.getWhereClause());
        //设置前后映像
        infor.setFrontImage(rear);
        infor.setRearImage(forw);
      //设置数据库的名字
        infor.setDatabaseName(parser.getDatabaseName());
        
        String dummySelectSql = "";
        // INSERT and INSERT_ON_DUPLICATE_UPDATE build the select from the original table, UPDATE
        // and DELETE from the current table; any other type throws, so no record is added.
        switch (parser.getSqlTypeOf()) {
        case INSERT:
            dummySelectSql = parser.buildQuery(forw);
            infor.setSelectSql(dummySelectSql);
            break;
        case UPDATE:
            dummySelectSql = parser.buildQuery(rear);
            infor.setSelectSql(dummySelectSql);
            break;
        case DELETE:
            dummySelectSql = parser.buildQuery(rear);
            infor.setSelectSql(dummySelectSql);
            break;
        case INSERT_ON_DUPLICATE_UPDATE:
            dummySelectSql = parser.buildQuery(forw);
            infor.setSelectSql(dummySelectSql);
            break;
        default:
            //不支持的语句类型
            throw new SQLException("unsupported sqltype:"+parser.getSqlTypeOf().getValue());
        }

        // prepare runs before the record is appended, so if it throws, the context is left
        // unchanged.
        infor.prepare();
        this.addRollbackInfo(infor);
    }

}
