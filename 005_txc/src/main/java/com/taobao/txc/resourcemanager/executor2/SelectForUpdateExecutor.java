/*
 * Handles SELECT ... FOR UPDATE by capturing row images around the delegate call and deriving lock
 * keys from them, overriding both execution paths that BaseExecutor.execute chooses between. Both
 * paths build one query from the parser's select part, its FROM resource and a FOR UPDATE suffix,
 * fetch the front image with it, run the delegate, then fetch the rear image with the same query.
 * executeDirect stores lock keys and the parser in the context; executeWithRetry instead opens its
 * own local transaction, retries on RetryableException and commits before returning.
 */
package com.taobao.txc.resourcemanager.executor2;

import com.taobao.txc.common.exception.RetryableException;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.sql.api.SqlParser;
import com.taobao.txc.resourcemanager.jdbc.api.ConnectionWrapper;
import com.taobao.txc.resourcemanager.jdbc.api.StatementWrapper;
import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;
import com.taobao.txc.resourcemanager.executor.RetryBackoff;

import java.sql.Connection;
import java.sql.SQLException;

public class SelectForUpdateExecutor<T> extends BaseExecutor<T> {

	public SelectForUpdateExecutor(ConnectionWrapper connectionProvider,
			StatementWrapper st, ExecutorDelegate<T> delegate, SqlParser sqlParser) {
		super(connectionProvider, st, delegate, sqlParser);
	}

	@Override
	public T executeDirect(Object... args) throws SQLException {
		SqlParser sqlVisitor = getSqlVisitor();
		ConnectionWrapper connectionProvider = getConnectionProvider();
		StatementWrapper statement = getStatement();

		ExecutorDelegate<T> delegate = getDelegate();
		// Unlike BaseExecutor, there is no zero-row shortcut: the delegate always runs and its
		// result replaces this default.
		T result = delegate.getDefaultResult(0);

		java.sql.Statement st = statement.getTargetStatement();

		TxcRuntimeContext ctx = connectionProvider.getContext();

		sqlVisitor.getFrontImage().clear();
		sqlVisitor.getRearImage().clear();

		// Built from the statement's FROM resource, so the front and rear reads cover the same row
		// selection as the statement.
		StringBuilder sb = new StringBuilder();
		sb.append(sqlVisitor.getSelectSql());
		sb.append(sqlVisitor.buildSqlFromResource(statement));
		sb.append(" FOR UPDATE");

		// The front image is replaced outright by the fetched image, not merged into the cleared
		// one.
		sqlVisitor.setFrontImage(sqlVisitor.fetchFrontImage(statement,
				sb.toString()));

		result = delegate.execute(st, args);

		// The same query runs again after the delegate, so both images cover the same selection.
		sqlVisitor.setRearImage(sqlVisitor.fetchRearImage(statement,
				sb.toString()));

		// Lock keys come from the rear image, the rows as seen after the delegate ran.
		String gid = connectionProvider.buildLockKeys(sqlVisitor
				.getRearImage());

		// The caller's transaction stays open; lock keys and parser are left in the context for
		// it.
		ctx.setLockKeys(gid);
		ctx.setSqlParser(sqlVisitor);
		return result;
	}

	@Override
	public T executeWithRetry(Object... args) throws SQLException {
		SqlParser sqlVisitor = getSqlVisitor();
		ConnectionWrapper connectionProvider = getConnectionProvider();
		StatementWrapper statement = getStatement();

		ExecutorDelegate<T> delegate = getDelegate();
		T result = delegate.getDefaultResult(0);

		RetryBackoff rb = new RetryBackoff();
		Connection connection = connectionProvider.getRawConnection();
		java.sql.Statement st = statement.getTargetStatement();

		
		try {
			rb: while (true) {
				try {

					// Auto-commit is turned off at the start of each attempt, so one attempt is
					// one local transaction that can be rolled back as a whole.
					connectionProvider.setAutoCommit(false);

					sqlVisitor.getFrontImage().clear();
					sqlVisitor.getRearImage().clear();

					// The query is rebuilt on every attempt from the current statement.
					StringBuilder sb = new StringBuilder();
					sb.append(sqlVisitor.getSelectSql());
					sb.append(sqlVisitor.buildSqlFromResource(statement));
					sb.append(" FOR UPDATE");

					sqlVisitor.setFrontImage(sqlVisitor.fetchFrontImage(
							statement, sb.toString()));

					result = delegate.execute(st, args);

					sqlVisitor.setRearImage(sqlVisitor.fetchRearImage(
							statement, sb.toString()));

					String gid = connectionProvider.buildLockKeys(sqlVisitor
							.getRearImage());
					// Lock keys are set on the connection wrapper rather than written into the
					// context.
					connectionProvider.setLockKeys(gid);

				} catch (RetryableException te) {
					// The whole local transaction is rolled back before backOff is given the
					// exception and the loop tries again.
					connection.rollback();
					rb.backOff(te);
					continue rb; // 进入下一轮尝试
				}
				break rb; // 正常完成
			}
			
			// Reached only after a clean attempt; the parser goes into the context and the local
			// transaction is committed before the result returns.
			connectionProvider.getContext().setSqlParser(sqlVisitor);
			// 在返回结果集之前，提交 connection本身对应的处理
			connectionProvider.commit();
		} catch (Throwable e) {
			// Any other failure, including one rethrown by backOff, rolls back and is wrapped as a
			// SQLException.
			connectionProvider.rollback();
			throw new SQLException(e);
		} finally {
			// Auto-commit is restored in every outcome, matching the mode that led execute to
			// choose this path.
			connectionProvider.setAutoCommit(true);
		}
		return result;
	}
}
