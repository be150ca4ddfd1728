/*
 * Only forwards its four constructor arguments to TransactionalExecutor and overrides nothing, so
 * execution, skip-table handling and image capture are all inherited unchanged.
 */
package com.taobao.txc.resourcemanager.executor.transactional;

import com.taobao.txc.parser.sql.visitor.StatementParser;
import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

public class LocalExecutor<T> extends TransactionalExecutor<T>
{
  public LocalExecutor(TxcConnection executorContext,
                       TxcStatement statementContext,
                       Invoker<T> statementInvoker,
                       StatementParser sqlVisitor)
  {
    super(executorContext, statementContext, statementInvoker, sqlVisitor);
  }
}
