/*
 * Runs a statement between a before-image and an after-image call on the parser, then attaches the
 * parser to the connection's runtime context. execute chooses the path. Statements on
 * sequence-like or configured skip tables run directly, with no images. Otherwise an auto-commit
 * connection goes through executeInTransaction, which wraps the work in its own local transaction,
 * and a connection already in a transaction goes through executeNoAutoCommit, which leaves commit
 * to the caller.
 */
package com.taobao.txc.resourcemanager.executor.transactional;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.profile.Profiler;
import com.taobao.txc.common.util.text.TextUtil;
import com.taobao.txc.parser.sql.visitor.StatementParser;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.resourcemanager.executor.TxcStatementExecutor;
import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class TransactionalExecutor<T> extends TxcStatementExecutor<T>{

  private static final LoggerWrap logger = LoggerInit.logger;

  public TransactionalExecutor(TxcConnection executorContext,
                               TxcStatement statementContext,
                               Invoker<T> stmt,
                               StatementParser sqlVisitor)
  {
    super(executorContext, statementContext, stmt, sqlVisitor);
  }

  public T executeInTransaction(Object... args) throws SQLException {

    StatementParser spv = getSqlVisitor();
    TxcConnection connectionProxy =  getExecutorContext();
    TxcStatement statementProxy = getStatementContext();
    Invoker<T> statementCallback = getStatementImpl();
    T ret =statementCallback.getDefaultResult(0);
    Statement statement = statementProxy.getStatement();

    // A fresh runtime context is created here, whereas the no-auto-commit path reuses the
    // connection's current one.
    TxcRuntimeContext rc = connectionProxy.createRuntimeContext((String) null);
    // Profiling laps happen only with debug logging on; the lap after each step is stored on the
    // context as that step's cost.
    if(logger.isDebugEnabled())
        Profiler.getInstance().lap();
    // Auto-commit is switched off so the before image, the statement and the after image share one
    // local transaction; the finally block turns it back on even after a failure.
    connectionProxy.setAutoCommit(false);
    try {
      spv.beforeImage(statementProxy);
      if(logger.isDebugEnabled())
          rc.setBeforeImageCost(Profiler.getInstance().lap());

      ret = statementCallback.invoke(statement, args);
      if(logger.isDebugEnabled())
          rc.setExecuteCost(Profiler.getInstance().lap());

      spv.afterImage(statementProxy);
      if(logger.isDebugEnabled())
          rc.setAfterImageCost(Profiler.getInstance().lap());

      // The parser holding both images is registered before commit, so commit happens only after
      // all three steps succeed; any Throwable rolls everything back.
      rc.addSqlVisitor(spv);
      connectionProxy.commit();

    } catch (Throwable ex) {
      connectionProxy.rollback();
      throw new SQLException(ex);
    }
    finally{
      connectionProxy.setAutoCommit(true);
    }
    return ret;
  }

  public T executeNoAutoCommit(Object... args) throws SQLException {

    StatementParser spv = getSqlVisitor();
    TxcConnection connectionProxy =  getExecutorContext();
    TxcStatement statementProxy = getStatementContext();
    Invoker<T> statementCallback = getStatementImpl();
    T ret =statementCallback.getDefaultResult(0);
    Statement statement = statementProxy.getStatement();

    // No commit, rollback or auto-commit change happens here: the caller's transaction owns the
    // outcome, and failures are only wrapped.
    TxcRuntimeContext rc = connectionProxy.getRuntimeContext();
    if(logger.isDebugEnabled())
        Profiler.getInstance().lap();
    try {
      spv.beforeImage(statementProxy);
      if(logger.isDebugEnabled())
          rc.setBeforeImageCost(Profiler.getInstance().lap());

      ret = statementCallback.invoke(statement, args);
      if(logger.isDebugEnabled())
          rc.setExecuteCost(Profiler.getInstance().lap());

      spv.afterImage(statementProxy);
      if(logger.isDebugEnabled())
          rc.setAfterImageCost(Profiler.getInstance().lap());

      rc.addSqlVisitor(spv);
    } catch (Throwable ex) {
      throw new SQLException(ex);
    }
    return ret;
  }

  @Override
  public T execute(Object... args) throws SQLException{
    String tableName = getSqlVisitor().getTableMeta().getTableName();
    // With no skipTables configured, tables named sequence or sequence_opt, or starting with
    // sequence_opt_mem_, compared case-insensitively, run directly without images or transaction
    // handling.
    if(skipTables == null){
      if("sequence".compareToIgnoreCase(tableName) == 0 || "sequence_opt".compareToIgnoreCase(tableName) == 0 || tableName.toLowerCase().startsWith("sequence_opt_mem_")) {
        return getStatementImpl().invoke(getStatementContext().getStatement(), args);
      }
    }else{
      // With skipTables set, the lowercased table name is checked against lowercased skipTables by
      // TextUtil.containsItem, and the built-in sequence names no longer apply.
      if(TextUtil.containsItem(tableName.toLowerCase(), skipTables.toLowerCase())){
        return getStatementImpl().invoke(getStatementContext().getStatement(), args);
      }
    }

    if (getExecutorContext().getAutoCommit()) {
      return executeInTransaction(args);
    } else {
      return executeNoAutoCommit(args);
    }
  }
}
