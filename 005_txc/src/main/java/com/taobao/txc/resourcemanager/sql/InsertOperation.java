package com.taobao.txc.resourcemanager.sql;

import com.taobao.txc.common.IdUtil;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.SqlStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ConnectionWrapper;
import com.taobao.txc.resourcemanager.executor.rt.RtSqlExecutor;

import java.sql.SQLException;

/**
 * insert operation
 * 
 */
public class InsertOperation extends SqlOperation{
    private static final LoggerWrap logger = LoggerInit.logger;
    

    public InsertOperation(SqlStatement statement){
        super(statement);
    }

    @Override
    public void execute(ConnectionWrapper connection) throws SQLException {
        // With no after-image rows nothing is executed and nothing is logged.
        if(getAfterTable().getLineCount()>0){
            RtSqlExecutor executor = new RtSqlExecutor(connection);
        
            long start = System.currentTimeMillis();
            try{
                // Every row goes in a single call; the finally block logs the cost even when it
                // throws.
                executor.applyInsert(getAfterTable().getLines(), getAfterTable().getTableMeta());
            } finally{
               String uniqueid = getStatement().getUniqueId();
               long xid = getStatement().getTransactionId();
               logger.info(String.format("[%d:%d] [%s] cost %d ms",IdUtil.parseId(uniqueid),xid,getAfterTable().getTableName(),System.currentTimeMillis()-start));
            }
        }
    }
}
