package com.taobao.txc.resourcemanager.sql;

import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.executor.template.MySQLExecutorTemplate;

import java.sql.SQLException;

public class InsertOnDuplicateUpdateOperation extends SqlOperation{
    private static final LoggerWrap logger = LoggerInit.logger;
    

    public InsertOnDuplicateUpdateOperation(RollbackInfor statement) {
        super(statement);
    }


    @Override
    public void rollback(ITxcConnection connection) throws SQLException {
        // Runs two steps in order: delete the after-image rows by key, then reinsert each before-image row.
        MySQLExecutorTemplate executor = new MySQLExecutorTemplate(connection);
        // All after-image rows go in one deleteByPK call; with no rows the delete step is
        // skipped.
        if(getAfterTable().linesNum()>0){
            long start = System.currentTimeMillis();
            try{
                executor.deleteByPK(getAfterTable().getLinesList(), getAfterTable().getTableMeta());
            } finally{
                String uniqueid = getStatement().getXid();
                long xid = getStatement().getBid();
                // The table name is read from the before image even for the delete step.
                logger.info(String.format("[%d:%d] [%s] cost %d ms",TxcXID.getTransactionId(uniqueid),xid,getBeforeTable().getTableName(),System.currentTimeMillis()-start));
            }
        }
        // A failed delete throws before this loop, so no insert runs.
        for(int i=0;i<getBeforeTable().linesNum();i++){
            long start = System.currentTimeMillis();
            try{
                executor.insertByLine(getBeforeTable().getLinesList().get(i), getBeforeTable().getTableMeta());
            } finally{
                String uniqueid = getStatement().getXid();
                long xid = getStatement().getBid();
                logger.info(String.format("[%d:%d] [%s] cost %d ms",TxcXID.getTransactionId(uniqueid),xid,getBeforeTable().getTableName(),System.currentTimeMillis()-start));
            }
        }
    }

}
