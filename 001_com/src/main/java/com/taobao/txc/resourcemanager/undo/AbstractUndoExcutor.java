/*
 * Base for undo executors that each hold one RollbackInfor and reverse a single recorded
 * statement. The factory picks the subclass from the SQL type; subclasses read the before image
 * through getOriginalValue and the after image through getPresentValue.
 */
package com.taobao.txc.resourcemanager.undo;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.undo.api.ITxcUndoExcutor;

import java.sql.SQLException;

public abstract class AbstractUndoExcutor implements ITxcUndoExcutor {

	private static final LoggerWrap logger  = LoggerInit.logger;

	private final RollbackInfor txcUndoLogRollbackInfor;

	public AbstractUndoExcutor(RollbackInfor txcUndoLogRollbackInfor) {
	
		this.txcUndoLogRollbackInfor = txcUndoLogRollbackInfor;
	}

	/**
	 * DELETE maps to reinserting rows, INSERT to deleting by key, UPDATE to writing old values
	 * back, and insert-on-duplicate to a delete followed by a reinsert.
	 */
	public static ITxcUndoExcutor createTxcUndoExcutor(RollbackInfor txcUndoLogRollbackInfor) throws SQLException {
		ITxcUndoExcutor undo = null;
		switch (txcUndoLogRollbackInfor.getSqlType()) {
			case DELETE:
				undo = new TxcDeleteUndo(txcUndoLogRollbackInfor);
				break;
			case INSERT:				
				undo = new TxcInsertUndo(txcUndoLogRollbackInfor);
				break;
			case UPDATE:
				undo = new TxcUpdateUndo(txcUndoLogRollbackInfor);
				break;
			case INSERT_ON_DUPLICATE_UPDATE:
				undo = new TxcInsertOnDuplicateKeyUndo(txcUndoLogRollbackInfor);
				break;
			// Any other SQL type is logged and raised as SQLException, so the factory never
			// returns null.
			default:
				String errorLog = "sqltype error:" + txcUndoLogRollbackInfor.getSqlType();
				logger.error(TxcErrCode.DBSQlType.errCode, errorLog);
				throw new SQLException(errorLog);
		}

		return undo;
	}

	/**
	 * @return the txcUndoLogRollbackInfor
	 */
	public RollbackInfor getTxcUndoLogRollbackInfor() {
		return txcUndoLogRollbackInfor;
	}

	/**
	 * Front image: the rows as they were before the statement ran.
	 */
	public TxcTable getOriginalValue() {
		return this.txcUndoLogRollbackInfor.getFrontImage();
	}

	public TxcTable getPresentValue() {
		return this.txcUndoLogRollbackInfor.getRearImage();
	}

}
