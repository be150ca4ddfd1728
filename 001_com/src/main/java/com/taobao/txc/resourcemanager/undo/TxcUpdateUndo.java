/*
 * Rolls back an UPDATE by writing each before-image row back, matched by primary key or, when the
 * undo record carries a rollback rule, by that rule. Each row is a separate statement whose time
 * is logged along with the rule.
 */
package com.taobao.txc.resourcemanager.undo;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.resourcemanager.executor.template.MySQLExecutorTemplate;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;

/**
 * UPDATE SQL 回滚
 * 
 */
public class TxcUpdateUndo extends AbstractUndoExcutor {

	private static final LoggerWrap logger = LoggerInit.logger;

	public TxcUpdateUndo(RollbackInfor txcUndoLogRollbackInfor) {
		super(txcUndoLogRollbackInfor);
	}

	/*
	 * UPDATE对应于UPDATE回滚：无规则时按PK更新，否则按规则更新
	 */
	@Override
	public void rollback(ITxcConnection conn) throws SQLException {
		String rule = this.getTxcUndoLogRollbackInfor().getRollbackRule();
		
		// Key-based rollback needs before and after images with the same row count: 3 rows before
		// and 2 after raise a LOGICERROR TxcException before any row is touched. With a rule the
		// counts are not compared.
		if(null == rule && getOriginalValue().linesNum() != getPresentValue().linesNum()){
			throw new TxcException(ResultCode.LOGICERROR.getValue(), "line num changed.");
		}
		MySQLExecutorTemplate template = new MySQLExecutorTemplate(conn);
		for (int index = 0; index < getOriginalValue().linesNum(); index++) {
			long start = System.currentTimeMillis();
			try {
				// The rule is read once above, so every row in this call uses the same mode.
				if(null == rule)
					template.updateByPks((TxcLine) getOriginalValue().getLinesList().get(index), getOriginalValue().getTableMeta());
				else
					template.updateByRule((TxcLine) getOriginalValue().getLinesList().get(index), getOriginalValue().getTableMeta(), rule);
			} finally{	
				String xid = getTxcUndoLogRollbackInfor().getXid();
				long bid = getTxcUndoLogRollbackInfor().getBid();
				logger.info(String.format("[%d:%d] [rule:%s] [%s] cost %d ms",
						TxcXID.getTransactionId(xid), bid, rule, getOriginalValue().getLinesList().get(index),
						System.currentTimeMillis() - start));
			}
		}
	}
}
