/*
 * Runs a parsed INSERT, UPDATE or DELETE through an ExecutorDelegate while capturing the parser's
 * data images and deriving lock keys for the transaction context. execute is the entry point: it
 * sends sequence or skip-listed tables straight to the delegate, and otherwise chooses
 * executeWithRetry when the connection is in auto-commit mode and executeDirect when it is not.
 * Both paths clear the front and rear images, read table data around the delegate call, build lock
 * keys from one image and leave the parser in the runtime context. The parser, connection wrapper,
 * statement and delegate all come from ResourceExecutor getters.
 */
package com.taobao.txc.resourcemanager.executor2;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.RetryableException;
import com.taobao.txc.common.time.clock.TxcClock;
import com.taobao.txc.common.util.text.TextMatcher;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.sql.api.SqlParser;
import com.taobao.txc.resourcemanager.jdbc.api.ConnectionWrapper;
import com.taobao.txc.resourcemanager.jdbc.api.StatementWrapper;
import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;
import com.taobao.txc.resourcemanager.executor.ResourceExecutor;
import com.taobao.txc.resourcemanager.executor.RetryBackoff;

import java.sql.Connection;
import java.sql.SQLException;

public class BaseExecutor<T> extends ResourceExecutor<T> {

	private static final LoggerWrap logger = LoggerInit.logger;

	public BaseExecutor(ConnectionWrapper connectionProvider,
			StatementWrapper st, ExecutorDelegate<T> delegate, SqlParser sqlParser) {
		super(connectionProvider, st, delegate, sqlParser);
	}

	/**
	 * 如果再进本方法前，connection的auytoCommit 已经是 false，不用专门的方法
	 */
	@SuppressWarnings("unchecked")
	public T executeDirect(Object... args) throws SQLException {
		SqlParser sqlVisitor = getSqlVisitor();
		ConnectionWrapper connectionProvider = getConnectionProvider();
		StatementWrapper statement = getStatement();

		ExecutorDelegate<T> delegate = getDelegate();
		// The default result for zero is what an UPDATE or DELETE that matches no rows returns,
		// because the delegate is then never called.
		T result = delegate.getDefaultResult(0);

		java.sql.Statement st = statement.getTargetStatement();

		TxcRuntimeContext ctx = connectionProvider.getContext();

		// The parser keeps its images between calls, so both are emptied before new rows are read
		// into them.
		sqlVisitor.getFrontImage().clear();
		sqlVisitor.getRearImage().clear();

		if (logger.isDebugEnabled()) {
			TxcClock.getInstance().currentTime();
		}

		long readTableFront = 0;
		long readTableRear = 0;
		String gid = null;

		switch (sqlVisitor.getStatementInfo().getSqlType()) {
		case INSERT: {
			// For INSERT, table data is read before the delegate runs and again through fetchTable
			// afterwards; lock keys are taken from the rear image.
			sqlVisitor.fetchRearTable(statement);

			// Timestamps are read and stored in the context only when debug logging is on;
			// otherwise the context times are left untouched.
			if (logger.isDebugEnabled()) {
				readTableFront = TxcClock.getInstance().currentTime();
				ctx.setFrontTime(readTableFront);
			}

			result = delegate.execute(st, args);

			if (logger.isDebugEnabled()) {
				readTableRear = TxcClock.getInstance().currentTime();
				ctx.setRearTime(readTableRear);
			}

			sqlVisitor.fetchTable(statement);

			long gend = 0;
			if (logger.isDebugEnabled()) {
				gend = TxcClock.getInstance().currentTime();
				ctx.setEndTime(gend);
			}

			gid = connectionProvider.buildLockKeys(sqlVisitor.getRearImage());
			break;
		}
		case DELETE:
		case UPDATE: {
			sqlVisitor.fetchRearTable(statement);

			// The zero-row check reads the front image right after fetchRearTable, so that call
			// must have filled it; with no rows gid stays null and the context receives null lock
			// keys.
			int beforeRows = sqlVisitor.getFrontImage().getRowCount();
			if (beforeRows == 0) {
				// 不影响任何行
				break;
			}

			if (logger.isDebugEnabled()) {
				readTableFront = TxcClock.getInstance().currentTime();
				ctx.setFrontTime(readTableFront);
			}

			result = delegate.execute(st, args);

			if (logger.isDebugEnabled()) {
				readTableRear = TxcClock.getInstance().currentTime();
				ctx.setRearTime(readTableRear);
			}

			sqlVisitor.fetchTable(statement);

			long gend = 0;
			if (logger.isDebugEnabled()) {
				gend = TxcClock.getInstance().currentTime();
				ctx.setEndTime(gend);
			}

			// UPDATE and DELETE take their lock keys from the front image, unlike INSERT, which
			// uses the rear image.
			gid = connectionProvider.buildLockKeys(sqlVisitor.getFrontImage());
			break;
		}
		// Any other SQL type is rejected before any data is read or the delegate runs.
		default:
			throw new SQLException("unsupported sqltype:"
					+ sqlVisitor.getStatementInfo().getSqlType().getName());
		}

		// Lock keys and the parser holding both images are left in the context of this connection.
		ctx.setLockKeys(gid);
		ctx.setSqlParser(sqlVisitor);

		return result;
	}

	/**
	 * 关闭自动提交后执行，遇到可重试异常时回滚整个本地事务并重试
	 */
	public T executeWithRetry(Object... args) throws SQLException {
		// Same image and lock-key steps as executeDirect, wrapped in a local transaction that this
		// method opens, commits and closes itself.
		SqlParser sqlVisitor = getSqlVisitor();
		ConnectionWrapper connectionProvider = getConnectionProvider();
		StatementWrapper statement = getStatement();

		ExecutorDelegate<T> delegate = getDelegate();
		T result = delegate.getDefaultResult(0);

		// Created once outside the loop, so backOff sees every retry made by this single call.
		RetryBackoff rb = new RetryBackoff();
		Connection connection = connectionProvider.getRawConnection();
		java.sql.Statement st = statement.getTargetStatement();

		TxcRuntimeContext ctx = connectionProvider.getContext();

		try {
			rb: while (true) {
				try {

					// Auto-commit is switched off at the start of every attempt so the image
					// reads, the statement and the lock keys form one local transaction that a
					// retry can roll back as a unit.
					connectionProvider.setAutoCommit(false);

					sqlVisitor.getFrontImage().clear();
					sqlVisitor.getRearImage().clear();

					if (logger.isDebugEnabled()) {
						// Times are zeroed on each attempt so a retry does not carry timestamps
						// from an earlier try.
						ctx.setFrontTime(0).setRearTime(0).setEndTime(0);
						TxcClock.getInstance().currentTime();
					}

					long readTableFront = 0;
					long readTableRear = 0;
					String gid = null;

					switch (sqlVisitor.getStatementInfo().getSqlType()) {
					case INSERT: {
						sqlVisitor.fetchRearTable(statement);

						if (logger.isDebugEnabled()) {
							readTableFront = TxcClock.getInstance().currentTime();
							ctx.setFrontTime(readTableFront);
						}

						result = delegate.execute(st, args);

						if (logger.isDebugEnabled()) {
							readTableRear = TxcClock.getInstance().currentTime();
							ctx.setRearTime(readTableRear);
						}

						sqlVisitor.fetchTable(statement);

						long gend = 0;
						if (logger.isDebugEnabled()) {
							gend = TxcClock.getInstance().currentTime();
							ctx.setEndTime(gend);
						}

						gid = connectionProvider.buildLockKeys(sqlVisitor
								.getRearImage());
						// Here lock keys go to the connection wrapper, whereas executeDirect
						// writes them into the context.
						connectionProvider.setLockKeys(gid);
						break;
					}
					case DELETE:
					case UPDATE: {

						// 更新前数据获取、更新后数据获取交给每个具体的Visitor来做
						sqlVisitor.fetchRearTable(statement);

						int beforeRows = sqlVisitor.getFrontImage().getRowCount();
						// On this zero-row path no lock keys are set during the attempt and the
						// default result is kept.
						if (beforeRows == 0) {
							// 不影响任何行
							break;
						}

						if (logger.isDebugEnabled()) {
							readTableFront = TxcClock.getInstance().currentTime();
							ctx.setFrontTime(readTableFront);
						}

						result = delegate.execute(st, args);

						if (logger.isDebugEnabled()) {
							readTableRear = TxcClock.getInstance().currentTime();
							ctx.setRearTime(readTableRear);
						}

						TxcTable table = sqlVisitor.fetchTable(statement);
						
						long gend = 0;
						if (logger.isDebugEnabled()) {
							gend = TxcClock.getInstance().currentTime();
							ctx.setEndTime(gend);
						}

						// A null table from fetchTable clears the lock keys; otherwise they are
						// built from the front image.
						if (table == null) {
							connectionProvider.setLockKeys(null);
						} else {
							gid = connectionProvider.buildLockKeys(sqlVisitor
									.getFrontImage());
							connectionProvider.setLockKeys(gid);
						}
						break;

					}
					default:
						throw new SQLException("unsupported sqltype:"
								+ sqlVisitor.getStatementInfo().getSqlType()
										.getName());
					}

				} catch (RetryableException te) {
					// Rolling back the raw connection undoes the whole attempt before backOff is
					// given the exception and the loop starts over.
					connection.rollback();
					rb.backOff(te);
					continue rb; // 进入下一轮尝试
				}
				break rb; // 正常完成
			}
			
			// Reached only after an attempt finishes without a RetryableException; the local
			// transaction is committed before the result is returned.
			ctx.setSqlParser(sqlVisitor);
			// 在返回结果集之前，提交 connection本身对应的处理
			connectionProvider.commit();

		} catch (Throwable e) {
			// Any other failure, including a SQLException from the statement or anything thrown by
			// backOff, rolls back through the wrapper and is rethrown wrapped as a SQLException.
			connectionProvider.rollback();
			throw new SQLException(e);
		} finally {
			// Auto-commit is restored in every outcome, since this path is only taken when the
			// connection started in auto-commit mode.
			connectionProvider.setAutoCommit(true);
		}
		return result;
	}

	@Override
	public T execute(Object... args) throws SQLException {
		SqlParser parser = getSqlVisitor();
		String targetTable = (parser.getStatementInfo()).getTableName();
		// With skipTables null, only tables named sequence or sequence_opt, or starting with
		// sequence_opt_mem_, bypass images and locks, ignoring case; for example
		// SEQUENCE_OPT_MEM_7 lowercases to sequence_opt_mem_7 and runs directly.
		if(skipTables == null){
			if(0==("sequence".compareToIgnoreCase(targetTable)) 
					|| 0==("sequence_opt".compareToIgnoreCase(targetTable)) 
					|| targetTable.toLowerCase().startsWith("sequence_opt_mem_")){
				ExecutorDelegate<T> delegate = getDelegate();
				T result = delegate.execute(getStatement().getTargetStatement(), args);
				return result;
			}
		}else{
			// Otherwise the lowercased table name is checked against the lowercased skipTables
			// pattern with TextMatcher, and a match also runs straight through the delegate.
			if(TextMatcher.matches(targetTable.toLowerCase(), skipTables.toLowerCase())){
				ExecutorDelegate<T> delegate = getDelegate();
				T result = delegate.execute(getStatement().getTargetStatement(), args);
				return result;
			}
		}
		
		// Auto-commit mode picks the path that opens and commits its own local transaction;
		// otherwise the caller's transaction is used as is.
		if (getConnectionProvider().getAutoCommit()) {
			return executeWithRetry(args);
		} else {
			return executeDirect(args);
		}
	}
}
