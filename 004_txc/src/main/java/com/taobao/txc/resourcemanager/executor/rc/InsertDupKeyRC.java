package com.taobao.txc.resourcemanager.executor.rc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.executor.SpinLockHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * INSERT ... ON DUPLICATE KEY UPDATE under read-committed isolation. Both images are read with the
 * same SELECT ... FOR UPDATE over the primary or unique key values of the inserted rows, so the
 * front image holds the rows the statement will update and the rear image every row it touched.
 * The write keys come from the rear image.
 */
public class InsertDupKeyRC<T> extends AtExecutorRC<T> {
	private static final LoggerWrap logger = LoggerInit.logger;

	public InsertDupKeyRC(ITxcConnection conn, ITxcStatement st,
			ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor) throws SQLException {
		super(conn, st, sqlExecutor, sqlVisitor);
	}

	/**
	 * Reads the front image, runs the statement and reads the rear image, all with the one locking
	 * query. Returns the statement's own result.
	 */
	private T executeWithImages(Object... args) throws SQLException {
		ITxcVisitor sqlVisitor = this.getSqlVisitor();
		ITxcStatement txcSt = this.getTxcSt();
		Statement statement = txcSt.getTargetStatement();

		// Clearing drops rows left from an earlier run on this visitor, including a retried
		// attempt, so they cannot mix into this run's images.
		sqlVisitor.getFrontImage().clear();
		sqlVisitor.getRearImage().clear();

		// The same query serves both reads. FOR UPDATE locks the existing rows first, so no other
		// transaction changes them between the two reads.
		String sql = sqlVisitor.getSelectSql() + sqlVisitor.getWhereCondition(txcSt) + " FOR UPDATE";
		sqlVisitor.setFrontImage(sqlVisitor.executeFront(txcSt, sql));
		T bRet = this.getSqlExecutor().execute(statement, args);
		// Read after the statement in the same local transaction, so it sees both the inserted and
		// the updated rows.
		sqlVisitor.setRearImage(sqlVisitor.executeRear(txcSt, sql));
		return bRet;
	}

	/**
	 * Joins the caller's open transaction; the keys and undo log go to the connection's context and
	 * are registered when the caller commits.
	 */
	@Override
	public T updateAutoCommitFalse(Object... args) throws SQLException {
		ITxcConnection txcConn = this.getTxcConn();
		TxcRuntimeContext context = txcConn.getTxcRuntimeContext();

		T bRet = executeWithImages(args);

		// Keys come from the rear image because it holds inserted as well as updated rows.
		context.appendWriteKeys(txcConn.getWriteKeys(this.getSqlVisitor().getRearImage()));
		context.addUndoLog(this.getSqlVisitor());
		return bRet;
	}

	/**
	 * Runs in a local transaction of its own and registers the branch with the rows' locks before
	 * committing. A lock conflict rolls back and repeats the whole attempt after a wait.
	 */
	@Override
	public T updateAutoCommitTrue(Object... args) throws SQLException {
		ITxcConnection txcConn = this.getTxcConn();
		SpinLockHelper sh = new SpinLockHelper();
		T bRet = null;
		try {
			while (true) {
				try {
					// Set again on each attempt. Images, statement and registration must share one
					// local transaction for the rollback below to undo them all.
					txcConn.setAutoCommit(false);
					bRet = executeWithImages(args);
					String writeKeys = txcConn.getWriteKeys(this.getSqlVisitor().getRearImage());
					txcConn.registTrxBranchWithLocks(writeKeys);
				} catch (TxcLockConflictException e) {
					// Only the target connection is rolled back, releasing this attempt's rows and
					// row locks before the wait.
					txcConn.getTargetConnection().rollback();
					sh.sleep(e);
					continue;
				}
				break;
			}
			// Added only after the branch holds its locks, just before the commit.
			txcConn.getTxcRuntimeContext().addUndoLog(this.getSqlVisitor());
			txcConn.commit();
			return bRet;
		} catch (Throwable e) {
			txcConn.rollback();
			logger.error("", e.getMessage(), e);
			throw new SQLException(e);
		} finally {
			// Restored on every path, including a failed rollback.
			txcConn.setAutoCommit(true);
		}
	}
}
