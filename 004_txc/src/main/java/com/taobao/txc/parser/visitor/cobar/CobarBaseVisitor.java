package com.taobao.txc.parser.visitor.cobar;

import com.taobao.txc.parser.visitor.BaseVisitor;
import com.taobao.txc.parser.visitor.api.ITxcSQLExplain;

/**
 * Base of the visitors over a statement read by the MySQL parser: the parsed statement, its type
 * and its text are the visitor's SQL explain.
 */
public abstract class CobarBaseVisitor extends BaseVisitor {

	private final TxcAstNode stmt;

	public CobarBaseVisitor(TxcAstNode stmt) {
		super();
		this.stmt = stmt;
	}

	@Override
	public ITxcSQLExplain getSQLExplain() {
		// Returns the node given to the constructor. The table name and alias used by the cache
		// come from it.
		return stmt;
	}

}
