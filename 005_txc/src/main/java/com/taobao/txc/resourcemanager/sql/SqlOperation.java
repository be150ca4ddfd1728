/*
 * Base for undo executors: it holds the parsed RollbackInfor and exposes its front image as the
 * before table and its rear image as the after table. The static create factory picks a subclass
 * by SQL type. Each subclass's rollback then replays those images on a connection to restore the
 * rows.
 */
package com.taobao.txc.resourcemanager.sql;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.undo.api.ITxcUndoExcutor;

import java.sql.SQLException;

/**
 * sql操作基类
 *
 */
public abstract class SqlOperation implements ITxcUndoExcutor {
    private static final LoggerWrap logger = LoggerInit.logger;
    private final RollbackInfor statement;
    
    
    public SqlOperation(RollbackInfor statement) {
        this.statement = statement;
    }
    
    
    public RollbackInfor getStatement(){
        return statement;
    }
    
    /**
     * DELETE, INSERT, UPDATE and INSERT_ON_DUPLICATE_UPDATE each map to their own subclass. Any
     * other type is logged and thrown as SQLException, so a returned value is never null.
     */
    public static ITxcUndoExcutor create(RollbackInfor statement) throws SQLException {
        SqlOperation sqlOperation = null;
        switch(statement.getSqlType()){
            case DELETE:
                sqlOperation = new DeleteOperation(statement);
                break;
            case INSERT:
                sqlOperation = new InsertOperation(statement);
                break;
            case UPDATE:
                sqlOperation = new UpdateOperation(statement);
                break;
            case INSERT_ON_DUPLICATE_UPDATE:
                sqlOperation = new InsertOnDuplicateUpdateOperation(statement);
                break;
            default:
                String error = "sqltype error:" + statement.getSqlType();
                logger.error(TxcErrCode.DBSQlType.errCode, error);
                throw new SQLException(error);
        }
        return sqlOperation;
    }
    
    
    /**
     * Delete and update rollbacks use this image as the rows to write back.
     */
    public TxcTable getBeforeTable(){
        return statement.getFrontImage();
    }
    
    public TxcTable getAfterTable(){
        return statement.getRearImage();
    }
    
    
}
