/*
 * Executes a statement through the fetcher and, when it fails, records the failure as an rt branch
 * instead of failing the caller. invoke tries the target statement first. On SQLException it
 * derives replay SQL through getSql and asks RtBranchManager to begin a branch with it. It returns
 * normally if a branch object comes back and rethrows otherwise. retryStatement later executes
 * such replay SQL against the named application's data source.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.branch.datasource.DataSourceRegistry;
import com.taobao.txc.exception.QuietPreparedStatement;
import com.taobao.txc.branch.rt.RtBranchManager;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcQueryOperation;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;
import com.taobao.txc.parser.factory.TableParserFactory;
import com.taobao.txc.parser.meta.SqlMetaBuilder;

import java.sql.SQLException;

import lombok.SneakyThrows;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class RetryingExecutor <T> implements TxcQueryOperation<T> {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	private final TxcStatement handler;
	private final ITxcConnection connection;
	private final TxcResultFetcher<T> executor;
	
	public RetryingExecutor(ITxcConnection _conn, TxcStatement _handler, 
			TxcResultFetcher<T> handler2) {
		this.handler = _handler;
		this.connection = _conn;
		this.executor = handler2;
		logger.info(String.format("%s", _handler.getSql()));
	}
	
	/**
	 * For a QuietPreparedStatement, the SQL is reparsed, given metadata read from the target
	 * connection and the statement's context, and turned into the parser's select form. Any other
	 * handler reports its SQL as is.
	 */
	public String getSql() throws SQLException {
		if (handler instanceof QuietPreparedStatement) {
			QuietPreparedStatement stmt = (QuietPreparedStatement)handler;
			TxcTableParser p = TableParserFactory.create(stmt.getSql());
			p.setSqlMeta(SqlMetaBuilder.build(p, connection.getTargetConnection()));
			p.setStatementContext(stmt.getStatementContext());
			return p.getSelectSql();
		} else {
			return handler.getSql();
		}
	}
	
	/**
	 * Lets the unwrapped cause, a checked Throwable, be rethrown without a throws clause.
	 */
	@SneakyThrows
	public static void retryStatement(String xid, long branchId, String appname, String rtSql) {
		if (rtSql == null) return; 
    	logger.info(String.format("RtExecutor retry %s:%d %s",
    			xid,
    			branchId,
    			rtSql));
    	
		try {
			JdbcTemplate jt = new JdbcTemplate(DataSourceRegistry.get(appname).getDataSource());
			jt.execute(rtSql);
		} catch (DataAccessException e) {
			SQLException sqlE = (SQLException)e.getCause();
			// Only error code 1062 is swallowed; any other database error propagates as the
			// original cause rather than the Spring wrapper.
			if (sqlE.getErrorCode() != 1062) {
				throw e.getCause();
			} else {
				// ignore duplicate exception
				logger.info("RtExecutor retry sql:" + e.getMessage() + ":" + rtSql);
			}
		}				
	}

    @Override
    public T invoke(Object... args) throws SQLException {
    	// execute
        Object result = executor.getResultAt(0);
        try {
	        result = executor.execute(this.handler.getTargetStatement(), args);
        } catch (SQLException e) {
        	String rtSql = this.getSql();
            Object tracer = RtBranchManager.getInstance().beginRtBranch(
            		connection.getTxcDataSource(), 
            		rtSql );
            if(null != tracer ){
                // the failure is covered by the registered rt branch
                return (T) result;
            } else {
            	logger.error(TxcErrCode.BeginRtBranch.errCode, e.getMessage(), e);
            	throw e;
            }
        }
        return (T) result;
    }

}
