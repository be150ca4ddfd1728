/*
 * Rebuilds a parsed DELETE as SQL text and records its row images. getUserSql joins the DELETE
 * header with the WHERE, ORDER BY and LIMIT clauses, while getWhereCondition yields only those
 * three clauses. The front image selects with that same tail plus FOR UPDATE, which reads and
 * locks the rows the delete will remove. The rear image is a new table from newTxcTable, as no
 * deleted rows remain afterwards.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.stmt.dml.DMLDeleteStatement;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcDeleteVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;

public class DeleteVisitor extends CobarBaseVisitor implements
		ITxcDeleteVisitor {

	private static final LoggerWrap logger = LoggerInit.logger;

	public DeleteVisitor(TxcAstNode stmt) {
		super(stmt);
	}

	/**
	 * Casts the wrapped node's statement, so any statement that is not a DELETE fails here with a
	 * ClassCastException.
	 */
	private DMLDeleteStatement thisVisitor() {
		return (DMLDeleteStatement) ((TxcAstNode) getSQLExplain())
				.getStatement();
	}

	/**
	 * Visiting the whole statement node writes nothing; getUserSql and getWhereCondition assemble
	 * its clauses one at a time instead.
	 */
	@Override
	public void visit(DMLDeleteStatement node) {}

	public String getUserSql() throws SQLException {
		DMLDeleteStatement node = thisVisitor();
		StringBuilder appendable = new StringBuilder();
		appendable.append(getBody(node));
		Expression where = node.getWhereCondition();
		appendable.append(getWhere(where, null));
		OrderBy order = node.getOrderBy();
		appendable.append(getOrderBy(order));
		Limit limit = node.getLimit();
		appendable.append(getLimit(limit));
		return appendable.toString();
	}
	
	@Override
	public String getUserSql0() throws SQLException {
	    return getUserSql();
	}

	String getLimit(Limit limit) {
		StringBuilder appendable = getNullSqlAppenderBuilder();
		if (limit != null) {
			appendable.append(' ');
			limit.accept(this);
		}
		return appendable.toString();
	}

	String getOrderBy(OrderBy order) {
		StringBuilder appendable = getNullSqlAppenderBuilder();
		if (order != null) {
			appendable.append(' ');
			order.accept(this);
		}
		return appendable.toString();
	}

	String getBody(DMLDeleteStatement node) throws SQLException {
		StringBuilder appendable = getNullSqlAppenderBuilder();
		appendable.append("DELETE ");
		// Modifiers go out in the fixed order LOW_PRIORITY, QUICK, IGNORE; for example, a
		// low-priority ignoring delete on table t gives "DELETE LOW_PRIORITY IGNORE FROM t".
		if (node.isLowPriority()) {
			appendable.append("LOW_PRIORITY ");
		}
		if (node.isQuick()) {
			appendable.append("QUICK ");
		}
		if (node.isIgnore()) {
			appendable.append("IGNORE ");
		}
		appendable.append("FROM ");
		appendable.append(getSQLExplain().getTableName());
		return appendable.toString();
	}
	
	/**
	 * An empty extra condition counts as absent. With a where, the result is " WHERE " plus the
	 * expression, followed by " AND " and the extra when one is given. Without a where, a given
	 * extra follows " WHERE " on its own. With neither, nothing is added.
	 */
	String getWhere(Expression where, String extraWhereCondition) {
		StringBuilder appendable = getNullSqlAppenderBuilder();
		if (where != null) {
			appendable.append(" WHERE ");
			where.accept(this);
			if (extraWhereCondition != null && !extraWhereCondition.isEmpty()) {
				appendable.append(" AND ");
				appendable.append(extraWhereCondition);
			}
		} else if (extraWhereCondition != null && !extraWhereCondition.isEmpty()) {
			appendable.append(" WHERE "); 
			appendable.append(extraWhereCondition);
		}
		return appendable.toString();
	}
	
	@Override
	public String getWhereCondition(ITxcStatement st) {
		DMLDeleteStatement node = thisVisitor();
		StringBuilder appendable = new StringBuilder();
		Expression where = node.getWhereCondition();
		appendable.append(getWhere(where, null));
		OrderBy order = node.getOrderBy();
		appendable.append(getOrderBy(order));
		Limit limit = node.getLimit();
		appendable.append(getLimit(limit));

		if (logger.isDebugEnabled()) {
			logger.debug("whereSqlAppender:" + appendable.toString());
		}
		
		return appendable.toString();
	}

	@Override
	public TxcTable executeAndGetFrontImage(ITxcStatement st)
			throws SQLException {
		// Reusing the DELETE's own WHERE, ORDER BY and LIMIT makes the select return exactly the
		// rows the delete targets.
		String sql =  getSelectSql() + getWhereCondition(st) + " FOR UPDATE";
		
		setFrontImage(executeFront(st, sql));
		return getFrontImage();		
	}

	@Override
	public TxcTable executeAndGetRearImage(ITxcStatement st)
			throws SQLException {
		setRearImage(newTxcTable());
		return getRearImage();
	}

}
