/*
 * Runs a statement's target statement through the given ISqlExecutor with no transaction handling
 * of its own. When analyze logging is on, each run is logged as a pipe-separated "tran.read" entry
 * with the xid, cost, success flag, error text, sequence and SQL, plus the parameters for prepared
 * statements. A static skip-table pattern is read from config when the class loads and replaced
 * whenever the config listener reports a change.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.config.ITxcManagerListener;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.executor.api.IAtExcutor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcPrepareStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;
import java.util.concurrent.Executor;

import org.apache.commons.lang.StringUtils;

public class DefaultExecutor<T> implements IAtExcutor<T> {
	private static final LoggerWrap logger = LoggerInit.logger;
	private final ITxcVisitor sqlVisitor;

	private final ITxcDataSource txcDataSource;
	private final ITxcConnection txcConn;
	private final ITxcStatement txcSt;
	private final ISqlExecutor<T> sqlExecutor;

	/**
	 * Shared by all instances; it stays null unless config gives a non-empty value, while the
	 * listener stores whatever content it receives.
	 */
	protected static String skipTablePattern = null;

	static {
		// Failures in the config read and in listener registration are both swallowed, so class
		// loading never fails here and the pattern may stay null.
		try {
			try {
				String result = TxcConfigHolder
						.getInstance()
						.getConfig("com.taobao.txc.skip.tables", "TXC_GROUP");
				if (!StringUtils.isEmpty(result)) {
					skipTablePattern = result;
				}
			} catch (Exception e) {
			}
			// 监听跳过表配置的变更
			TxcConfigHolder.getInstance().addListener(
					"com.taobao.txc.skip.tables", "TXC_GROUP",
					new ITxcManagerListener() {

						@Override
						public Executor getExecutor() {
							return null;
						}

						@Override
						public void receiveConfigInfo(String content) {
							skipTablePattern = content;
							logger.info(String.format(
									"Skip table change to: %s", content));
						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * conn must be non-null because its data source is read at once; the visitor is optional and,
	 * when given, is bound to this statement.
	 */
	public DefaultExecutor(ITxcConnection conn, ITxcStatement st,
			ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor)
			throws SQLException {
		txcSt = st;
		txcConn = conn;
		txcDataSource = txcConn.getTxcDataSource();
		this.sqlExecutor = sqlExecutor;
		this.sqlVisitor = sqlVisitor;
		if (this.sqlVisitor != null) {
			this.sqlVisitor.setTxcStatement(st);
		}
	}

	@Override
	public T execute(Object... args) throws SQLException {
		if( logger.isAnalyzeEnabled() )
		{
			// This call's result is discarded; the cost that gets logged comes from the later call
			// in the finally block.
			AnalyzeLogger.getInstance().getLastCost();
			SQLException lastException = null;
			try
			{
				return sqlExecutor.execute(txcSt.getTargetStatement(), args);
			}
			catch( SQLException e )
			{
				// Kept so the finally block can pick the failure format; the exception is rethrown
				// unchanged.
				lastException = e;
				throw e;
			}
			finally
			{
				if( txcSt instanceof ITxcPrepareStatement )
				{
					// On success the flag field is 1 and the error field is left empty.
					if( lastException == null )
						logger.analyze("tran.read", "{}|1|{}||{}|{}|{}", TxcContext.getCurrentXid(), AnalyzeLogger.getInstance().getLastCost(), AnalyzeLogger.getInstance().getNextSequence(), txcSt.getTargetSql(), ((ITxcPrepareStatement)txcSt).getParametersString());
					else
					{
						String emsg = lastException.getMessage();
				
						// Fields are split on the pipe, so each pipe in the message becomes char
						// 31: "a|b" becomes a, char 31, b. A null message is logged as "unknown".
						if( emsg != null ) emsg = emsg.replace('|', (char)31);
						else emsg = "unknown";
						
						logger.analyze("tran.read", "{}|0|{}|{}|{}|{}|{}", TxcContext.getCurrentXid(), AnalyzeLogger.getInstance().getLastCost(), emsg, AnalyzeLogger.getInstance().getNextSequence(), txcSt.getTargetSql(), ((ITxcPrepareStatement)txcSt).getParametersString());
					}
				}
				else
				{
					if( lastException == null )
						logger.analyze("tran.read", "{}|1|{}||{}|{}|", TxcContext.getCurrentXid(), AnalyzeLogger.getInstance().getLastCost(), AnalyzeLogger.getInstance().getNextSequence(), txcSt.getTargetSql());
					else
					{
						String emsg = lastException.getMessage();
						
						if( emsg != null ) emsg = emsg.replace('|', (char)31);
						else emsg = "unknown";
						
						logger.analyze("tran.read", "{}|0|{}|{}|{}|{}|", TxcContext.getCurrentXid(), AnalyzeLogger.getInstance().getLastCost(), emsg, AnalyzeLogger.getInstance().getNextSequence(), txcSt.getTargetSql());
					}						
				}				
			}		
		}

		// Without analyze logging, the statement runs with no timing and no entry.
		return sqlExecutor.execute(txcSt.getTargetStatement(), args);
	}

	public ITxcConnection getTxcConn() {
		return txcConn;
	}

	public ITxcStatement getTxcSt() {
		return txcSt;
	}

	/**
	 * Throws when the executor was built without a visitor, as ExecutorFactory's fallback builds
	 * it.
	 */
	public ITxcVisitor getSqlVisitor() {
		if (sqlVisitor == null) {
			throw new TxcException("sqlVisitor is null");
		}
		return sqlVisitor;
	}

	public ISqlExecutor<T> getSqlExecutor() {
		return sqlExecutor;
	}
}
