package com.taobao.txc.resourcemanager.sql;

import com.taobao.txc.common.IdUtil;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.parser.struct.SqlStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ConnectionWrapper;
import com.taobao.txc.resourcemanager.executor.rt.RtSqlExecutor;

import java.sql.SQLException;

/**
 * update 操作，逐行执行
 *
 */
public class UpdateOperation extends SqlOperation{
    private static final LoggerWrap logger = LoggerInit.logger;
    

    public UpdateOperation(SqlStatement statement) {
        super(statement);
    }

    
    @Override
    public void execute(ConnectionWrapper connection) throws SQLException {
        // A null rule means plain row-by-row updates; otherwise each row is applied with the rule.
        String updateRule = getStatement().getUpdateRule();

        // Without a rule, before and after images must have the same row count, e.g. 3 and 3; with
        // a rule the counts may differ.
        if(updateRule==null && getBeforeTable().getLineCount() != getAfterTable().getLineCount()){
            throw new TxcException(ResultCode.LOGICERROR.getCode(),"line num changed.");
        }
            
        RtSqlExecutor executor = new RtSqlExecutor(connection);
        // Iterates over before-image rows only; each row is timed and logged even if it fails.
        for(int i=0;i<getBeforeTable().getLineCount();i++){
            long start = System.currentTimeMillis();
            try{
                if(updateRule == null)
                    executor.applyUpdate(getBeforeTable().getLines().get(i), getBeforeTable().getTableMeta());
                else
                    executor.applyUpdateWithRule(getBeforeTable().getLines().get(i), getBeforeTable().getTableMeta(), updateRule);
            } finally{
                String uniqueid = getStatement().getUniqueId();
                long xid = getStatement().getTransactionId();
                logger.info(String.format("[%d:%d] [rule:%s] [%s] cost %d ms",IdUtil.parseId(uniqueid),xid,updateRule,getBeforeTable().getLines().get(i),System.currentTimeMillis()-start));
            }
        }
    }
    
}
