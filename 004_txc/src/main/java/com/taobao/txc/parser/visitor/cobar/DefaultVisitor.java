/*
 * Stands in for statement kinds that have no image support. Every SQL-building and image-capturing
 * method it overrides throws TxcUnSupportException instead of returning a result, so a caller gets
 * an exception as soon as it asks for SQL or a row image.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.taobao.txc.common.exception.TxcUnSupportException;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;

public class DefaultVisitor extends CobarBaseVisitor {

	public DefaultVisitor(TxcAstNode stmt) {
		super(stmt);
	}

	@Override
	public TxcTable executeAndGetFrontImage(ITxcStatement st)
			throws SQLException {
		throw new TxcUnSupportException();
	}

	@Override
	public TxcTable executeAndGetRearImage(ITxcStatement st)
			throws SQLException {
		throw new TxcUnSupportException();
	}

	@Override
	public String getUserSql0() {
	    throw new TxcUnSupportException();
	}

	@Override
	public String getSelectSql() {
		throw new TxcUnSupportException();
	}

	@Override
	public String getWhereCondition(ITxcStatement st) {
		throw new TxcUnSupportException();
	}

}
