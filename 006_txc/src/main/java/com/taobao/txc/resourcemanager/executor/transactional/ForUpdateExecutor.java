/*
 * Overrides both execution paths of TransactionalExecutor so that the before and after images come
 * from one query. That query is built from the parser's select prefix, the statement's where
 * condition and a trailing FOR UPDATE, which locks the rows it reads in the current transaction.
 * Otherwise control follows the base class. The auto-commit path creates a runtime context, runs
 * in its own local transaction and always restores auto-commit, while the other path reuses the
 * current context and leaves commit or rollback to the caller.
 */
package com.taobao.txc.resourcemanager.executor.transactional;

import com.taobao.txc.parser.sql.visitor.StatementParser;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class ForUpdateExecutor<T> extends TransactionalExecutor<T> {
  public ForUpdateExecutor(TxcConnection executorContext,
                           TxcStatement statementContext,
                           Invoker<T> stmt,
                           StatementParser sqlVisitor) {
    super(executorContext, statementContext, stmt, sqlVisitor);
  }

  @Override
  public T executeInTransaction(Object... args) throws SQLException {
    StatementParser spv = getSqlVisitor();
    TxcConnection connectionProxy = getExecutorContext();
    TxcStatement statementProxy = getStatementContext();
    Invoker<T> statementCallback = getStatementImpl();
    T ret = statementCallback.getDefaultResult(0);
    Statement statement = statementProxy.getStatement();

    // Unlike the base class, this path records no profiling laps.
    TxcRuntimeContext rc = connectionProxy.createRuntimeContext((String) null);
    connectionProxy.setAutoCommit(false);
    try {
      // The same query text is reused for the after image, so both images cover the rows matched
      // by the where condition.
      String sql = spv.getSelectPrefix() + spv.getWhereCondition(statementProxy)
              + " FOR UPDATE";
      spv.setBeforeImage(spv.queryBeforeImage(statementProxy, sql));
      ret = statementCallback.invoke(statement, args);
      spv.setAfterImage(spv.queryAfterImage(statementProxy, sql));
      rc.addSqlVisitor(spv);
      connectionProxy.commit();
    } catch (Throwable ex) {
      connectionProxy.rollback();
      throw new SQLException(ex);
    }finally{
      connectionProxy.setAutoCommit(true);
    }
    return ret;
  }

  @Override
  public T executeNoAutoCommit(Object... args) throws SQLException {
    StatementParser spv = getSqlVisitor();
    TxcConnection connectionProxy = getExecutorContext();
    TxcStatement statementProxy = getStatementContext();
    Invoker<T> statementCallback = getStatementImpl();
    T ret = statementCallback.getDefaultResult(0);
    Statement statement = statementProxy.getStatement();

    // Any failure is only wrapped in an SQLException; no rollback is done here.
    TxcRuntimeContext rc = connectionProxy.getRuntimeContext();
    try {
      String sql = spv.getSelectPrefix() + spv.getWhereCondition(statementProxy)
              + " FOR UPDATE";
      spv.setBeforeImage(spv.queryBeforeImage(statementProxy, sql));
      ret = statementCallback.invoke(statement, args);
      spv.setAfterImage(spv.queryAfterImage(statementProxy, sql));
      rc.addSqlVisitor(spv);
    } catch (Throwable ex) {
      throw new SQLException(ex);
    }
    return ret;
  }
}
