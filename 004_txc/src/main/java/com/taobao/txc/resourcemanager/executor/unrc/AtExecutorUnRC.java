package com.taobao.txc.resourcemanager.executor.unrc;

import com.taobao.txc.parser.struct.SqlType;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.executor.rc.AtExecutorRC;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;

/**
 * AT impl without dirty-read protection (read uncommitted)
 *
 * INSERT, UPDATE and DELETE keep their front and rear images and an undo log, so the branch can
 * be rolled back, but no write keys are collected: the branch is registered without row locks.
 * The skip-table check and the autocommit switch are those of AtExecutorRC.
 */
public class AtExecutorUnRC<T> extends AtExecutorRC<T> {

	public AtExecutorUnRC(ITxcConnection conn, ITxcStatement st,
			ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor) throws SQLException {
		super(conn, st, sqlExecutor, sqlVisitor);
	}

	/**
	 * Takes the images around the statement. An UPDATE or DELETE that matches no row gets no rear
	 * image, and its undo log is left out because both images are empty.
	 */
	protected T executeWithImages(Object... args) throws SQLException {
		ITxcVisitor sqlVisitor = this.getSqlVisitor();
		ITxcStatement txcSt = this.getTxcSt();

		// Only INSERT, UPDATE and DELETE have images here; any other type fails before anything is
		// read or run.
		SqlType sqlType = sqlVisitor.getSQLExplain().getSqlType();
		if (sqlType != SqlType.INSERT && sqlType != SqlType.UPDATE && sqlType != SqlType.DELETE) {
			throw new SQLException("unsupported sqltype:" + sqlType.value());
		}

		// Both images are emptied first, so nothing left from an earlier run on this visitor can
		// reach the undo log.
		sqlVisitor.getFrontImage().clear();
		sqlVisitor.getRearImage().clear();

		// The front image has to be read before the statement runs, because it is the state a
		// rollback goes back to.
		TxcTable frontImage = sqlVisitor.executeAndGetFrontImage(txcSt);
		T bRet = this.getSqlExecutor().execute(txcSt.getTargetStatement(), args);
		// An UPDATE or DELETE with an empty front image changed no row, so the rear SELECT is
		// skipped. An INSERT always reads its rear image.
		if (!((sqlType == SqlType.UPDATE || sqlType == SqlType.DELETE) && frontImage.linesNum() == 0)) {
			sqlVisitor.executeAndGetRearImage(txcSt);
		}
		return bRet;
	}

	/**
	 * The caller owns the transaction; only the undo log is added to the connection's context.
	 */
	@Override
	public T updateAutoCommitFalse(Object... args) throws SQLException {
		TxcRuntimeContext context = this.getTxcConn().getTxcRuntimeContext();
		// If the statement fails, the exception leaves before any undo log is added to the
		// context.
		T bRet = executeWithImages(args);
		context.addUndoLog(this.getSqlVisitor());
		return bRet;
	}

	/**
	 * Wraps the statement in a local transaction of its own; the statement commits together with
	 * its undo log, and any failure rolls back. No write keys are added, so the commit registers the
	 * branch without row locks.
	 */
	@Override
	public T updateAutoCommitTrue(Object... args) throws SQLException {
		ITxcConnection txcConn = this.getTxcConn();
		TxcRuntimeContext context = txcConn.getTxcRuntimeContext();
		// The statement and its undo log share one local transaction, so either both commit or
		// neither does.
		txcConn.setAutoCommit(false);
		try {
			T bRet = executeWithImages(args);
			// The undo log is added before the commit, so it commits along with the statement.
			context.addUndoLog(this.getSqlVisitor());
			txcConn.commit();
			return bRet;
		} catch (Throwable e) {
			txcConn.rollback();
			throw new SQLException(e);
		} finally {
			// Runs on success and on failure, so the connection always leaves in autocommit mode.
			txcConn.setAutoCommit(true);
		}
	}
}
