package com.taobao.txc.resourcemanager.sql;

import com.taobao.txc.common.IdUtil;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.SqlStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ConnectionWrapper;
import com.taobao.txc.resourcemanager.executor.rt.RtSqlExecutor;

import java.sql.SQLException;

public class InsertOnDuplicateUpdateOperation extends SqlOperation{
    private static final LoggerWrap logger = LoggerInit.logger;
    

    public InsertOnDuplicateUpdateOperation(SqlStatement statement) {
        super(statement);
    }


    @Override
    public void execute(ConnectionWrapper connection) throws SQLException {
        // Runs two steps in order: insert the after-image rows, then delete each before-image row.
        RtSqlExecutor executor = new RtSqlExecutor(connection);
        // All after-image rows go in one applyInsert call; with no rows the insert step is
        // skipped.
        if(getAfterTable().getLineCount()>0){
            long start = System.currentTimeMillis();
            try{
                executor.applyInsert(getAfterTable().getLines(), getAfterTable().getTableMeta());
            } finally{
                String uniqueid = getStatement().getUniqueId();
                long xid = getStatement().getTransactionId();
                // The table name is read from the before image even for the insert step.
                logger.info(String.format("[%d:%d] [%s] cost %d ms",IdUtil.parseId(uniqueid),xid,getBeforeTable().getTableName(),System.currentTimeMillis()-start));
            }
        }
        // A failed insert throws before this loop, so no delete runs.
        for(int i=0;i<getBeforeTable().getLineCount();i++){
            long start = System.currentTimeMillis();
            try{
                executor.applyDelete(getBeforeTable().getLines().get(i), getBeforeTable().getTableMeta());
            } finally{
                String uniqueid = getStatement().getUniqueId();
                long xid = getStatement().getTransactionId();
                logger.info(String.format("[%d:%d] [%s] cost %d ms",IdUtil.parseId(uniqueid),xid,getBeforeTable().getTableName(),System.currentTimeMillis()-start));
            }
        }
    }

}
