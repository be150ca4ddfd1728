/*
 * Undoes a DELETE by reinserting every before-image row on the given connection, with one
 * insertByLine call per row in list order.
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
 * delete 操作 
 * 
 */
public class DeleteOperation extends SqlOperation{
    private static final LoggerWrap logger = LoggerInit.logger;
    
    
    public DeleteOperation(RollbackInfor statement) {
        super(statement);
    }


    @Override
    public void rollback(ITxcConnection connection) throws SQLException {
        MySQLExecutorTemplate executor = new MySQLExecutorTemplate(connection);
        // Each row is a separate insert; an exception ends the loop once the finally block has
        // logged that row, so later rows are not reinserted.
        for(int i=0;i<getBeforeTable().linesNum();i++){
            long start = System.currentTimeMillis();
            try{
                executor.insertByLine(getBeforeTable().getLinesList().get(i), getBeforeTable().getTableMeta());
            } finally{
                String uniqueid = getStatement().getXid();
                long xid = getStatement().getBid();
                // The log line reads [transaction id:branch id] [row] cost N ms and is written for
                // failed rows as well.
                logger.info(String.format("[%d:%d] [%s] cost %d ms",TxcXID.getTransactionId(uniqueid),xid,getBeforeTable().getLinesList().get(i),System.currentTimeMillis()-start));
            }
        }
    }
}
