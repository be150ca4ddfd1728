package com.taobao.txc.resourcemanager.sql;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.parser.struct.SqlStatement;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.sql.api.Executable;

import java.sql.SQLException;

/**
 * sql操作基类
 *
 */
public abstract class SqlOperation implements Executable {
    private static final LoggerWrap logger = LoggerInit.logger;
    private final SqlStatement statement;
    
    
    public SqlOperation(SqlStatement statement) {
        this.statement = statement;
    }
    
    
    public SqlStatement getStatement(){
        return statement;
    }
    
    /**
     * Maps the parsed SQL type to its operation. Any other type is logged and raised as
     * SQLException, so null is never returned.
     */
    public static Executable create(SqlStatement statement) throws SQLException {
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
     * Before image: the row state before the statement ran.
     */
    public TxcTable getBeforeTable(){
        return statement.getBeforeImage();
    }
    
    /**
     * After image: the row state after the statement ran.
     */
    public TxcTable getAfterTable(){
        return statement.getAfterImage();
    }
    
    
}
