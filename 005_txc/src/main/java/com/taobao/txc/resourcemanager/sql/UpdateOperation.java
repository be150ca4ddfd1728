/*
 * Undoes an UPDATE by writing each before-image row back. Rows are matched by primary key, or go
 * through updateByRule when the rollback info carries a rule.
 */
package com.taobao.txc.resourcemanager.sql;

import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.executor.template.MySQLExecutorTemplate;

import java.sql.SQLException;

/**
 * update 操作，逐行执行
 *
 */
public class UpdateOperation extends SqlOperation{
    private static final LoggerWrap logger = LoggerInit.logger;
    

    public UpdateOperation(RollbackInfor statement) {
        super(statement);
    }

    
    @Override
    public void rollback(ITxcConnection connection) throws SQLException {
        String updateRule = getStatement().getRollbackRule();

        // Without a rule, both images must have the same row count. For example, 3 before rows and
        // 2 after rows throw a LOGICERROR TxcException before any row changes. With a rule, the
        // counts are not compared.
        if(updateRule==null && getBeforeTable().linesNum() != getAfterTable().linesNum()){
            throw new TxcException(ResultCode.LOGICERROR.getValue(),"line num changed.");
        }
            
        MySQLExecutorTemplate executor = new MySQLExecutorTemplate(connection);
        // Rows are applied one at a time in list order; an exception ends the loop once the
        // finally block has logged that row.
        for(int i=0;i<getBeforeTable().linesNum();i++){
            long start = System.currentTimeMillis();
            try{
                if(updateRule == null)
                    executor.updateByPks(getBeforeTable().getLinesList().get(i), getBeforeTable().getTableMeta());
                else
                    executor.updateByRule(getBeforeTable().getLinesList().get(i), getBeforeTable().getTableMeta(), updateRule);
            } finally{
                String uniqueid = getStatement().getXid();
                long xid = getStatement().getBid();
                // On the primary-key path the rule prints as "null".
                logger.info(String.format("[%d:%d] [rule:%s] [%s] cost %d ms",TxcXID.getTransactionId(uniqueid),xid,updateRule,getBeforeTable().getLinesList().get(i),System.currentTimeMillis()-start));
            }
        }
    }
    
}
