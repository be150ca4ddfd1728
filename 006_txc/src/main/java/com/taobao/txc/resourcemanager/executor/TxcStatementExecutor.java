/*
 * Runs a statement through its Invoker with no transaction-specific handling; SqlExecutorFactory
 * uses it when no specialised executor applies. When monitoring is enabled, each call is timed and
 * a tran.read monitor record notes success or failure, the lap and total times, the SQL and, for
 * prepared statements, the parameters. A static skipTables setting is loaded from configuration on
 * class load and kept current by SkipTableChangeListener.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.monitor.TimeRecorder;
import com.taobao.txc.parser.sql.visitor.StatementParser;
import com.taobao.txc.resourcemanager.executor.base.StatementExecutor;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcDataSource;
import com.taobao.txc.resourcemanager.jdbc.api.TxcPreparedStatement;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;
import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class TxcStatementExecutor<T> implements StatementExecutor<T> {

    static final LoggerWrap logger = LoggerInit.logger;

    //----------------- instance properties -------------------//
    private final StatementParser sqlVisitor;

    private final TxcDataSource connectionProxy;

    private final TxcConnection executorContext;

    private final TxcStatement statementContext;

    private final Invoker<T> statementImpl;

    /**
     * Stays null when the configured value is empty or the read fails; otherwise holds the raw
     * string, replaced whole on each change.
     */
    protected static String skipTables = null;

    static {
        // Both steps swallow exceptions so configuration trouble never breaks class loading. A
        // failed read leaves null; a failed registration means later changes are missed.
        try {
            String skipTablesConfig = ConfigManager.getInstance().getString("com.taobao.txc.skip.tables", "TXC_GROUP");
            if (!StringUtils.isEmpty(skipTablesConfig)) {
                skipTables = skipTablesConfig;
            }

        } catch (Exception e) {
            // ignore
        }
        try {
            ConfigManager.getInstance().addListener("com.taobao.txc.skip.tables", "TXC_GROUP", new SkipTableChangeListener());
        } catch (Exception e) {
            //ignore
        }
    }

    //------------------- constructors ------------------------///

    public TxcStatementExecutor(TxcConnection executorContext, TxcStatement statementContext, Invoker<T> statementImpl,
                                StatementParser sqlVisitor) {
        this.statementContext = statementContext;
        this.executorContext = executorContext;
        this.connectionProxy = executorContext.getDataSource();
        this.statementImpl = statementImpl;
        this.sqlVisitor = sqlVisitor;
        // The fallback built by SqlExecutorFactory passes null here, so binding is skipped.
        if (sqlVisitor != null) {
            sqlVisitor.bindStatement(statementContext);
        }
    }

    //----------------- interface methods -------------------//

    @Override
    public T execute(Object... args) throws SQLException {

        if (logger.isMonitorEnabled()) {
            // Called before invoke with its value dropped; the lap read in the finally block is
            // reported as the statement's time.
            TimeRecorder.getInstance().lap();
            SQLException tw = null;
            try {
                return statementImpl.invoke(statementContext.getStatement(), args);
            } catch (SQLException e) {
                // Kept so the finally block can report the message; the exception is rethrown
                // unchanged.
                tw = e;
                throw tw;
            } finally {
                // Record fields: xid, "1" or "0" for success, lap, error message or empty, total,
                // SQL text, and parameters (empty for a non-prepared statement).
                if (statementContext instanceof TxcPreparedStatement) {
                    if (tw == null) {
                        logger.monitor("tran.read",
                                new Object[]{TxcContext.getCurrentXid(), "1", TimeRecorder.getInstance().lap(), "",
                                             TimeRecorder.getInstance().total(), statementContext.getSqlText(),
                                             ((TxcPreparedStatement) statementContext).getParameterText()});

                    } else {
                        logger.monitor("tran.read",
                                new Object[]{TxcContext.getCurrentXid(), "0", TimeRecorder.getInstance().lap(),
                                             tw.getMessage(),
                                             TimeRecorder.getInstance().total(), statementContext.getSqlText(),
                                             ((TxcPreparedStatement) statementContext).getParameterText()});
                    }
                } else {
                    if (tw == null) {
                        logger.monitor("tran.read",
                                new Object[]{TxcContext.getCurrentXid(), "1", TimeRecorder.getInstance().lap(), "",
                                             TimeRecorder.getInstance().total(), statementContext.getSqlText(), ""});

                    } else {
                        logger.monitor("tran.read",
                                new Object[]{TxcContext.getCurrentXid(), "0", TimeRecorder.getInstance().lap(),
                                             tw.getMessage(),
                                             TimeRecorder.getInstance().total(), statementContext.getSqlText(), ""});
                    }
                }
            }
        }
        // With monitoring off, the statement runs with no timing or record.
        return statementImpl.invoke(statementContext.getStatement(), args);
    }

    //----------------- getters -------------------//
    public TxcConnection getExecutorContext() {
        return executorContext;
    }

    public TxcStatement getStatementContext() {
        return statementContext;
    }

    public StatementParser getSqlVisitor() {
        // Throws for an executor built without a parser, such as the fallback from
        // SqlExecutorFactory.
        if (null == sqlVisitor) {
            throw new TxcException("sqlVisitor is " + null);
        }
        return sqlVisitor;
    }

    public Invoker<T> getStatementImpl() {
        return statementImpl;
    }

}
