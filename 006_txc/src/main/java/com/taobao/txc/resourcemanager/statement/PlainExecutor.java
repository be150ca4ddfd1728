/*
 * Adds nothing to StatementExecutor: it passes the connection, statement, invoker and parser to
 * the parent constructor, so each statement runs through the inherited methods unchanged.
 */
package com.taobao.txc.resourcemanager.statement;

import com.taobao.txc.parser.visitor.sql.StatementParser;
import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

public class PlainExecutor<T> extends StatementExecutor<T> {
	public PlainExecutor(TxcConnection txcConnection, TxcStatement txcStatement,
			Invoker<T> statementImpl, StatementParser sqlVisitor) {
        super(txcConnection, txcStatement, statementImpl, sqlVisitor);
    }
}
