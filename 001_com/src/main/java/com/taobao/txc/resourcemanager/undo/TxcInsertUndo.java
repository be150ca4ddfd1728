/*
 * Rolls back an INSERT by deleting the after-image rows by primary key in one template call,
 * logging transaction id, branch id, the keys and the elapsed time.
 */
package com.taobao.txc.resourcemanager.undo;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.resourcemanager.executor.template.MySQLExecutorTemplate;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;

/**
 * INSERT SQL回滚，按pk删除
 * 
 */
public class TxcInsertUndo extends AbstractUndoExcutor {

	private static final LoggerWrap logger = LoggerInit.logger;

	public TxcInsertUndo(RollbackInfor txcUndoLogRollbackInfor) {
		super(txcUndoLogRollbackInfor);
	}

	// INSERT对应于DELETE回滚
	@Override
	public void rollback(ITxcConnection conn) throws SQLException {
		// With no rows in the after image nothing is deleted and nothing is logged; the log in
		// finally still runs if the delete throws.
		if (getPresentValue().linesNum() > 0) {
			MySQLExecutorTemplate template = new MySQLExecutorTemplate(conn);

			long start = System.currentTimeMillis();
			try {
				template.deleteByPK(getPresentValue().getLinesList(), getPresentValue().getTableMeta());
			} finally {
				String xid = getTxcUndoLogRollbackInfor().getXid();
				long bid = getTxcUndoLogRollbackInfor().getBid();
				logger.info(String.format("[%d:%d] [%s] cost %d ms", TxcXID.getTransactionId(xid), bid,
						getPresentValue().pkRows(), System.currentTimeMillis() - start));
			}

		}
	}
}
