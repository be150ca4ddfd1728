/*
 * Behaves exactly like TransactionalExecutor, to whose constructor it hands the connection,
 * statement, raw invoker and parser; it defines no behaviour of its own.
 */
package com.taobao.txc.resourcemanager.executor.transactional;

import com.taobao.txc.parser.sql.visitor.StatementParser;
import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

public class SimpleExecutor<T> extends TransactionalExecutor<T>
{
    public SimpleExecutor(TxcConnection txcConnection,
                          TxcStatement txcStatement,
                          Invoker<T> rawInvoker,
                          StatementParser spv)
    {
        super(txcConnection, txcStatement, rawInvoker, spv);
    }
}
