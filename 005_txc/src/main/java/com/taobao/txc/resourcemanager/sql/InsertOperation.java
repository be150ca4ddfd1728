/*
 * Undoes an INSERT by deleting all after-image rows by primary key in a single deleteByPK call on
 * the given connection.
 */
package com.taobao.txc.resourcemanager.sql;

import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.executor.template.MySQLExecutorTemplate;

import java.sql.SQLException;

/**
 * insert operation
 * 
 */
public class InsertOperation extends SqlOperation{
    private static final LoggerWrap logger = LoggerInit.logger;
    

    public InsertOperation(RollbackInfor statement){
        super(statement);
    }

    @Override
    public void rollback(ITxcConnection connection) throws SQLException {
        // With an empty after image, nothing runs and nothing is logged.
        if(getAfterTable().linesNum()>0){
            MySQLExecutorTemplate executor = new MySQLExecutorTemplate(connection);
        
            long start = System.currentTimeMillis();
            try{
                executor.deleteByPK(getAfterTable().getLinesList(), getAfterTable().getTableMeta());
            } finally{
               String uniqueid = getStatement().getXid();
               long xid = getStatement().getBid();
               // Logs [transaction id:branch id] [table] and the elapsed time from the finally
               // block, so a failing delete is timed too.
               logger.info(String.format("[%d:%d] [%s] cost %d ms",TxcXID.getTransactionId(uniqueid),xid,getAfterTable().getTableName(),System.currentTimeMillis()-start));
            }
        }
    }
}
