/*
 * Default executor that runs the delegate on the wrapped JDBC statement with the given parameters.
 * When analyze logging is enabled, it also writes one "tran.read" record per call: xid, a 1 or 0
 * success flag, cost, error text, sequence, tag, and the SQL for prepared statements. The class
 * also holds skipTables, a static string loaded from configuration when the class is initialised
 * and replaced later by SkipTableListener on configuration changes.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.parser.sql.api.SqlParser;
import com.taobao.txc.resourcemanager.contract.SimpleExecutor;
import com.taobao.txc.resourcemanager.jdbc.operation.api.ExecutorDelegate;
import com.taobao.txc.resourcemanager.jdbc.api.ConnectionWrapper;
import com.taobao.txc.resourcemanager.jdbc.api.DataSourceWrapper;
import com.taobao.txc.resourcemanager.jdbc.api.PreparedStatementWrapper;
import com.taobao.txc.resourcemanager.jdbc.api.StatementWrapper;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

/**
 * 只是对Delegate的一个封装, 添加了一些log, 作为一个默认的Executor
 */
public class ResourceExecutor<T> implements SimpleExecutor<T> {

    static final LoggerWrap LOGGER = LoggerInit.logger;

    private final DataSourceWrapper connection;
    private final SqlParser sqlVisitor;
    private final ConnectionWrapper connectionProvider;
    private final StatementWrapper statement;
    private final ExecutorDelegate<T> delegate;

    /**
     * Shared across all instances and threads. It stays null when the configured value is empty or
     * cannot be read.
     */
    protected static String skipTables = null; //需要被直接跳过的保留表

    static {
        try {
            String skipConfig = null;
            try {
                skipConfig = ConfigManager.getInstance().getConfig("com.taobao.txc.skip.tables", "TXC_GROUP");
                // An empty value leaves skipTables null rather than setting it to an empty string.
                if (!StringUtils.isEmpty(skipConfig)) {
                    skipTables = skipConfig;
                }
            } catch (Exception e) {

            }

            // Registered even when the initial read failed, so later configuration pushes still
            // reach skipTables through the listener.
            ConfigManager.getInstance().addListener("com.taobao.txc.skip.tables", "TXC_GROUP", new SkipTableListener());
        } catch (Exception e) {

        }
    }

    public ResourceExecutor(ConnectionWrapper connectionProvider, StatementWrapper statement,
                            ExecutorDelegate<T> delegate, SqlParser sqlVisitor) {
        this.statement = statement;
        this.connectionProvider = connectionProvider;
        // The data source is captured once at construction from the connection wrapper.
        this.connection = this.connectionProvider.getDataSource();
        this.delegate = delegate;
        this.sqlVisitor = sqlVisitor;
        // The parser may be null, as in the factory's fallback; in that case no resource is
        // attached.
        if (sqlVisitor != null) {
            sqlVisitor.setResource(statement);
        }
    }

    @Override
    public T execute(Object... params) throws SQLException {
        if (LOGGER.isAnalyzeEnabled()) {
            // Its return value is discarded here; the calls in the finally block supply the cost
            // field of the record.
            AnalyzeLogger.getInstance().getLastCost();
            SQLException sqlException = null;
            try {
                // Returning from inside the try still runs the finally block, so the analyze
                // record is written before the result reaches the caller.
                return delegate.execute(statement.getStatement(), params);
            } catch (SQLException sqle) {
                sqlException = sqle;
                // Captured before the rethrow so the finally block can tell success from failure.
                throw sqle;
            } finally {
                if (statement instanceof PreparedStatementWrapper) {
                    if (sqlException == null) {
                        LOGGER.analyze("tran.read", "{}|1|{}||{}|{}|{}", TxcContext.getCurrentXid(), AnalyzeLogger.getInstance().getLastCost(), AnalyzeLogger.getInstance().getNextSequence(), statement.getTag(), ((PreparedStatementWrapper) statement).getSql());
                    } else {
                        String errorMessage = sqlException.getMessage();
                        if (errorMessage != null) {
                            // escape '|'
                            errorMessage = errorMessage.replace('|', '\37');
                        } else {
                            // A null message is logged as "unknown", so the error field is never
                            // empty on failure.
                            errorMessage = "unknown";
                        }
                        LOGGER.analyze("tran.read", "{}|0|{}|{}|{}|{}|{}", TxcContext.getCurrentXid(), AnalyzeLogger.getInstance().getLastCost(), errorMessage, AnalyzeLogger.getInstance().getNextSequence(), statement.getTag(), ((PreparedStatementWrapper) statement).getSql());
                    }
                } else {
                    if (sqlException == null) {
                        // Non-prepared statements leave the final SQL field empty, so the record
                        // keeps the same number of separators.
                        LOGGER.analyze("tran.read", "{}|1|{}||{}|{}|", TxcContext.getCurrentXid(), AnalyzeLogger.getInstance().getLastCost(), AnalyzeLogger.getInstance().getNextSequence(), statement.getTag());
                    } else {
                        String errorMessage = sqlException.getMessage();
                        if (errorMessage != null) {
                            // escape '|'
                            errorMessage = errorMessage.replace('|', '\37');
                        } else {
                            errorMessage = "unknown";
                        }
                        LOGGER.analyze("tran.read", "{}|0|{}|{}|{}|{}|", TxcContext.getCurrentXid(), AnalyzeLogger.getInstance().getLastCost(), errorMessage, AnalyzeLogger.getInstance().getNextSequence(), statement.getTag());
                    }
                }
            }
        }

        // Reached only when analyze logging is off, because the branch above always returns or
        // throws.
        return delegate.execute(statement.getStatement(), params);
    }

    public ConnectionWrapper getConnectionProvider() {
        return connectionProvider;
    }

    public StatementWrapper getStatement() {
        return statement;
    }

    /**
     * Throws for executors built without a parser, such as the factory's fallback, rather than
     * returning null.
     */
    public SqlParser getSqlVisitor() {
        if (sqlVisitor == null) {
            throw new TxcException("sqlVisitor is null");
        }
        return sqlVisitor;
    }

    public ExecutorDelegate<T> getDelegate() {
        return delegate;
    }
}
