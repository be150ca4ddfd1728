package com.taobao.txc.resourcemanager.executor.unrc;

import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;

/**
 * INSERT ... ON DUPLICATE KEY UPDATE under read-uncommitted isolation. Both images are read with
 * the same SELECT ... FOR UPDATE over the key values of the inserted rows, as in InsertDupKeyRC,
 * but without write keys or the lock-conflict retry.
 */
public class InsertDupKeyUnRC<T> extends AtExecutorUnRC<T> {

	public InsertDupKeyUnRC(ITxcConnection conn, ITxcStatement st,
			ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor) throws SQLException {
		super(conn, st, sqlExecutor, sqlVisitor);
	}

	/**
	 * Unlike the base method, this one has no SQL type check and no rear-image skip. The rear
	 * SELECT runs even when the front image is empty.
	 */
	@Override
	protected T executeWithImages(Object... args) throws SQLException {
		ITxcVisitor sqlVisitor = this.getSqlVisitor();
		ITxcStatement txcSt = this.getTxcSt();

		sqlVisitor.getFrontImage().clear();
		sqlVisitor.getRearImage().clear();

		// Both reads use this same text, so the front and rear images cover the same key values.
		// FOR UPDATE also locks the rows it reads within the local transaction.
		String sql = sqlVisitor.getSelectSql() + sqlVisitor.getWhereCondition(txcSt) + " FOR UPDATE";
		sqlVisitor.setFrontImage(sqlVisitor.executeFront(txcSt, sql));
		T bRet = this.getSqlExecutor().execute(txcSt.getTargetStatement(), args);
		sqlVisitor.setRearImage(sqlVisitor.executeRear(txcSt, sql));
		return bRet;
	}
}
