/*
 * Picks the executor for one statement from the transaction context, the configured isolation and
 * the parsed SQL type, then runs it. Inside a global transaction, read-uncommitted maps DML to the
 * UnRC classes, and read-committed maps DML, locking selects and hinted selects to the RC classes.
 * In a retry context, DELETE, INSERT and UPDATE go to RtExecutor. Anything left unmatched falls
 * back to a DefaultExecutor with no visitor, and execute logs start, parse and end lines around
 * the run.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcIsolation;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.hint.TxcHint;
import com.taobao.txc.parser.visitor.TxcVisitorFactory;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.executor.api.IExecutor;
import com.taobao.txc.resourcemanager.executor.rc.DeleteRC;
import com.taobao.txc.resourcemanager.executor.rc.InsertDupKeyRC;
import com.taobao.txc.resourcemanager.executor.rc.InsertRC;
import com.taobao.txc.resourcemanager.executor.rc.SelectForUpdateRC;
import com.taobao.txc.resourcemanager.executor.rc.SelectRCWithTxcHint;
import com.taobao.txc.resourcemanager.executor.rc.UpdateRC;
import com.taobao.txc.resourcemanager.executor.rt.RtExecutor;
import com.taobao.txc.resourcemanager.executor.unrc.DeleteUnRC;
import com.taobao.txc.resourcemanager.executor.unrc.InsertDupKeyUnRC;
import com.taobao.txc.resourcemanager.executor.unrc.InsertUnRC;
import com.taobao.txc.resourcemanager.executor.unrc.UpdateUnRC;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcPrepareStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;
import com.taobao.txc.rpc.impl.RpcClient;

import java.sql.SQLException;

public class ExecutorFactory<T> {
	private static final LoggerWrap logger = LoggerInit.logger;
	private final ISqlExecutor<T> sqlExecutor;

	public ExecutorFactory(ISqlExecutor<T> sqlExecutor) {
		this.sqlExecutor = sqlExecutor;
	}

	// 不防脏读
	private IExecutor<T> getUnRCExector(ITxcConnection txcConn,
			ITxcStatement txcSt) throws SQLException {
		// SELECT and SELECT_FOR_UPDATE get no executor here, so both kinds of read fall back to
		// DefaultExecutor.
		ITxcVisitor visitor = TxcVisitorFactory.getSqlVisitor(txcSt
				.getTargetSql());
		IExecutor<T> execute = null;

		switch (visitor.getSQLExplain().getSqlType()) {
		case DELETE:
			execute = new DeleteUnRC<T>(txcConn, txcSt, sqlExecutor, visitor);
			break;
		case INSERT:
			execute = new InsertUnRC<T>(txcConn, txcSt, sqlExecutor, visitor);
			break;
		case UPDATE:
			execute = new UpdateUnRC<T>(txcConn, txcSt, sqlExecutor, visitor);
			break;
		case INSERT_ON_DUPLICATE_UPDATE:
			execute = new InsertDupKeyUnRC<T>(txcConn, txcSt, sqlExecutor,
					visitor);
			break;
		case SELECT:
		case SELECT_FOR_UPDATE:
		default:
			break;
		}

		return execute;

	}

	// 防脏读
	private IExecutor<T> getRCExector(ITxcConnection txcConn, ITxcStatement txcSt)
			throws SQLException {
		ITxcVisitor visitor = TxcVisitorFactory.getSqlVisitor(txcSt
				.getTargetSql());
		IExecutor<T> execute = null;

		switch (visitor.getSQLExplain().getSqlType()) {
		case DELETE:
			execute = new DeleteRC<T>(txcConn, txcSt, sqlExecutor, visitor);
			break;
		case INSERT:
			execute = new InsertRC<T>(txcConn, txcSt, sqlExecutor, visitor);
			break;
		case UPDATE:
			execute = new UpdateRC<T>(txcConn, txcSt, sqlExecutor, visitor);
			break;
		case INSERT_ON_DUPLICATE_UPDATE:
			execute = new InsertDupKeyRC<T>(txcConn, txcSt, sqlExecutor,
					visitor);
			break;
		case SELECT:
			// A read-committed hint counts whether it is written in the SQL or held in the
			// context, whose hint is put in front of the SQL before the check; with neither, a
			// SELECT falls back to DefaultExecutor.
			if (TxcHint.isReadCommited(visitor.getSQLExplain().getInputSql())
					|| TxcHint.isReadCommited(TxcContext.getTxcHint()
							+ visitor.getSQLExplain().getInputSql())) {
				execute = new SelectRCWithTxcHint<T>(txcConn, txcSt,
						sqlExecutor, visitor);
			}
			break;
		case SELECT_FOR_UPDATE:
			execute = new SelectForUpdateRC<T>(txcConn, txcSt, sqlExecutor,
					visitor);
			break;
		default:
			break;
		}

		return execute;

	}

	private IExecutor<T> getRTExector(ITxcConnection txcConn, ITxcStatement txcSt)
			throws SQLException {
		ITxcVisitor visitor = TxcVisitorFactory.getSqlVisitor(txcSt
				.getTargetSql());
		IExecutor<T> execute = null;

		// The visitor is used only for the SQL type; DELETE and INSERT fall through to UPDATE, so
		// all three share RtExecutor, and INSERT_ON_DUPLICATE_UPDATE goes to the fallback.
		switch (visitor.getSQLExplain().getSqlType()) {
		case DELETE:

		case INSERT:

		case UPDATE:
			execute = new RtExecutor<T>(txcConn, txcSt, sqlExecutor);
			break;
		case SELECT:

		case SELECT_FOR_UPDATE:

		case INSERT_ON_DUPLICATE_UPDATE:

		default:
			break;
		}

		return execute;

	}

	private IExecutor<T> getTxcExcutor(ITxcConnection txcConn,
			ITxcStatement txcSt) throws SQLException {
		// Preconditions: the caller must be in a TXC environment and must not be in both a global
		// transaction and a retry context.
		if (!TxcContext.inTxcEnv()) {
			throw TxcException.nestedException(new TxcException("not in txc env!"));
		}

		if (TxcContext.inTxcTransaction() && TxcContext.inRetryContext()) {
			throw TxcException.nestedException(new TxcException("Both in AT/MT & RT is not support!"));
		}

		IExecutor<T> execute = null;
		if (TxcContext.inTxcTransaction()) {
			// Isolation is read from config for the vgroup on each call, so a config change
			// applies to the next statement; only the two read levels are supported.
			TxcIsolation iso = TxcConfigHolder.getInstance().getTxcGolbalLockMode(RpcClient.getVgroup());
			switch (iso) {
			case READ_UNCOMMITED:
				execute = this.getUnRCExector(txcConn, txcSt);
				break;
			case READ_COMMITED:
				execute = this.getRCExector(txcConn, txcSt);
				break;
			case REPEATABLE:
				throw TxcException.nestedException(new TxcException("repeatable isolation is not supported."));
			case SERIALIZABLE:
				throw TxcException.nestedException(new TxcException("serializable isolation is not supported."));
			default:
				throw TxcException.nestedException(new TxcException("unknown isolation."));
			}
		} else if (TxcContext.inRetryContext()) {
			execute = this.getRTExector(txcConn, txcSt);
		}

		// Never returns null, which execute relies on when it logs the executor's class name.
		return execute == null ? new DefaultExecutor<T>(txcConn, txcSt,
				sqlExecutor, null) : execute;
	}

	public T execute(final ITxcConnection txcConn, ITxcStatement txcSt,
			String logType, Object... args) throws SQLException {
		try {
			// Prepared statements also log their parameters, the context hint and the rule; both
			// forms log the vgroup, log type, connection and db key.
			if (txcSt instanceof ITxcPrepareStatement) {
				ITxcPrepareStatement txcPst = (ITxcPrepareStatement) txcSt;
				logger.info(String.format(
						"[start] [%s] [%s] [%d] [%s] [%s] [%s] [%s] [%s] [%s] [%s]", RpcClient.getVgroup(),
						logType, TxcContext.getTransactionId(),
						TxcLogManager.getConnInfor(txcConn),
						TxcLogManager.getDbKey(txcConn), txcPst.getTargetSql(),
						txcPst.getParametersString(), TxcContext.getTxcHint(),
						TxcContext.getTxcRule(), txcPst.getRtFromStart()));
			} else {
				logger.info(String.format("[start] [%s] [%s] [%d] [%s] [%s] [%s] [%s]", RpcClient.getVgroup(), logType, TxcContext.getTransactionId(), TxcLogManager.getConnInfor(txcConn), TxcLogManager.getDbKey(txcConn), txcSt.getTargetSql(), txcSt.getRtFromStart()));
			}

			IExecutor<T> execute = this.getTxcExcutor(txcConn, txcSt);

			logger.info(String.format("[parse] [%d] [%s] [%s]",
					TxcContext.getTransactionId(), execute.getClass().getName(), txcSt.getRtFromStart()));

			// The finally block logs the end line even when choosing or running the executor
			// throws.
			return execute.execute(args);
		} finally {
			logger.info(String.format("[end] [%d] [%s]",
					TxcContext.getTransactionId(), txcSt.getRtFromStart()));
		}
	}
}
