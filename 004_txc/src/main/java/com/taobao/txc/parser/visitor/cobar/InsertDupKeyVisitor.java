package com.taobao.txc.parser.visitor.cobar;

import com.taobao.txc.parser.visitor.api.ITxcInsertDupKeyVisitor;

/**
 * Inherits all of InsertVisitor's behaviour unchanged and only adds the ITxcInsertDupKeyVisitor
 * interface type.
 */
public class InsertDupKeyVisitor extends InsertVisitor implements
		ITxcInsertDupKeyVisitor {

	public InsertDupKeyVisitor(TxcAstNode stmt) {
		super(stmt);
	}

}
