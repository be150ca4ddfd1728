/*
 * Rolls back an insert-on-duplicate-key statement in two steps: delete the after-image rows by
 * primary key, then insert each before-image row again. Rows that did not exist before are
 * removed, and rows that existed return to their old values. Each step logs transaction id, branch
 * id and elapsed time.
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

public class TxcInsertOnDuplicateKeyUndo extends AbstractUndoExcutor {

	private static final LoggerWrap logger = LoggerInit.logger;

	public TxcInsertOnDuplicateKeyUndo(RollbackInfor txcUndoLogRollbackInfor) {
		super(txcUndoLogRollbackInfor);
	}

	// on duplicate key SQL回滚：按PK删除后镜像，再插入前镜像
	@Override
	public void rollback(ITxcConnection conn) throws SQLException {
		MySQLExecutorTemplate template = new MySQLExecutorTemplate(conn);

		// The delete is skipped when the after image is empty. It must come first: the rows still
		// hold their keys, so inserting the old versions before deleting would collide on those
		// keys.
		if (getPresentValue().linesNum() > 0) {
			long start = System.currentTimeMillis();
			try {
				template.deleteByPK(getPresentValue().getLinesList(), getPresentValue().getTableMeta());
			} finally {
				String xid = getTxcUndoLogRollbackInfor().getXid();
				long bid = getTxcUndoLogRollbackInfor().getBid();
				logger.info(String.format("[%d:%d] [%s] cost %d ms", TxcXID.getTransactionId(xid), bid,
						getOriginalValue().pkRows(), System.currentTimeMillis() - start));
			}
		}

		// With an empty before image only the delete runs; each insert is a separate statement and
		// a throw stops the remaining rows.
		for (int index = 0; index < getOriginalValue().linesNum(); index++) {
			long start = System.currentTimeMillis();
			try {
				template.insertByLine((TxcLine) getOriginalValue().getLinesList().get(index),
						getOriginalValue().getTableMeta());
			} finally {
				String xid = getTxcUndoLogRollbackInfor().getXid();
				long bid = getTxcUndoLogRollbackInfor().getBid();
				logger.info(String.format("[%d:%d] [%s] cost %d ms", TxcXID.getTransactionId(xid), bid,
						getOriginalValue().pkRows(), System.currentTimeMillis() - start));
			}
		}
	}
}
