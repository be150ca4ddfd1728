package com.taobao.txc.resourcemanager.sql;

import com.taobao.txc.common.IdUtil;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.SqlStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ConnectionWrapper;
import com.taobao.txc.resourcemanager.executor.rt.RtSqlExecutor;

import java.sql.SQLException;

/**
 * delete 操作 
 * 
 */
public class DeleteOperation extends SqlOperation{
    private static final LoggerWrap logger = LoggerInit.logger;
    
    
    public DeleteOperation(SqlStatement statement) {
        super(statement);
    }


    @Override
    public void execute(ConnectionWrapper connection) throws SQLException {
        // Applies the delete one before-image row at a time, timing and logging each row even if
        // it throws.
        RtSqlExecutor executor = new RtSqlExecutor(connection);
        for(int i=0;i<getBeforeTable().getLineCount();i++){
            long start = System.currentTimeMillis();
            try{
                executor.applyDelete(getBeforeTable().getLines().get(i), getBeforeTable().getTableMeta());
            } finally{
                String uniqueid = getStatement().getUniqueId();
                long xid = getStatement().getTransactionId();
                // Logs the id parsed from the unique id, the transaction id, the row and the
                // elapsed milliseconds.
                logger.info(String.format("[%d:%d] [%s] cost %d ms",IdUtil.parseId(uniqueid),xid,getBeforeTable().getLines().get(i),System.currentTimeMillis()-start));
            }
        }
    }
}
