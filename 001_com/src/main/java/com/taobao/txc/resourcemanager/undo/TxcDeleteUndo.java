/*
 * Rolls back a DELETE by inserting each row of the before image again, one statement per row,
 * logging transaction id, branch id, the row and the time of every insert.
 */
package com.taobao.txc.resourcemanager.undo;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.resourcemanager.executor.template.MySQLExecutorTemplate;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;

/**
 * DELETE SQL回滚
 * 
 */
public class TxcDeleteUndo extends AbstractUndoExcutor {

	private static final LoggerWrap logger = LoggerInit.logger;

	public TxcDeleteUndo(RollbackInfor txcUndoLogRollbackInfor) {
		super(txcUndoLogRollbackInfor);
	}

	/**
	 * DELETE对应于INSERT回滚：逐行插入前镜像
	 */
	@Override
	public void rollback(ITxcConnection conn) throws SQLException {
		MySQLExecutorTemplate template = new MySQLExecutorTemplate(conn);
		// An empty before image inserts nothing. The log in finally runs whether the insert
		// succeeds or throws, so a failing row is still logged before the exception ends the loop.
		for (int index = 0; index < getOriginalValue().linesNum(); index++) {
			long start = System.currentTimeMillis();
			try {
				template.insertByLine((TxcLine) getOriginalValue().getLinesList().get(index),
						getOriginalValue().getTableMeta());
			} finally {
				String xid = getTxcUndoLogRollbackInfor().getXid();
				long bid = getTxcUndoLogRollbackInfor().getBid();
				logger.info(String.format("[%d:%d] [%s] cost %d ms", TxcXID.getTransactionId(xid), bid,
						getOriginalValue().getLinesList().get(index), System.currentTimeMillis() - start));
			}
		}

	}

}
