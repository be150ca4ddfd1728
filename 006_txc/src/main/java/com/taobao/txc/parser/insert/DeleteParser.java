/*
 * Rebuilds a DELETE statement's text and derives the query that locks and reads the rows the
 * delete will touch. buildSql joins a head with the WHERE, ORDER BY and LIMIT pieces.
 * buildImageSql uses the same pieces without the head, and fetchTableImage puts them after
 * getSelectSql with FOR UPDATE to store the front image. Each append method works on the builder
 * returned by resetBuilder, so its text is copied out before the next append method calls
 * resetBuilder again.
 */
package com.taobao.txc.parser.insert;

import com.a.a.a.a.a.c_2;
import com.a.a.a.a.b.b_2;
import com.a.a.a.a.b.d;
import com.a.a.a.a.c.c.b;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.sqlimage.api.DeleteVisitor;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.SQLException;

/**
 * 在执行Delete操作的时候，构建对应的前像基础算法
 */
public class DeleteParser extends BaseSqlBuilder implements DeleteVisitor {

    /**
     * 日志获取
     */
    private static final LoggerWrap log2 = LoggerInit.logger;

    public DeleteParser(SqlStatement statement) {
	super(statement);
    }

    private b getDeleteStatement() {
	return (b) ((SqlStatement) getTableInfo()).getStatement();
    }

    @Override
    public void a(b delete) {

    }

    public String buildSql() throws SQLException {
	b delete = getDeleteStatement();
	StringBuilder builder = new StringBuilder();
	builder.append(appendDeleteHead(delete));
	// Passing null adds no extra condition, so this piece is empty when the statement has no
	// WHERE.
	builder.append(appendWhere(delete.c(), null));
	builder.append(appendOrderBy(delete.d()));
	builder.append(appendLimit(delete.e()));
	return builder.toString();
    }

    @Override
    public String getTableName() throws SQLException {
	return buildSql();
    }

    /**
     * Hands this parser to the node as visitor; a null orderBy gives an empty string, so callers
     * can always append the result.
     */
    String appendOrderBy(b_2 orderBy) {
	StringBuilder whereSqlAppender = resetBuilder();
	if (orderBy != null) {
	    whereSqlAppender.append(' ');
	    orderBy.a(this);
	}
	return whereSqlAppender.toString();
    }

    String appendLimit(d limit) {
	StringBuilder whereSqlAppender = resetBuilder();
	if (limit != null) {
	    whereSqlAppender.append(' ');
	    limit.a(this);
	}
	return whereSqlAppender.toString();
    }

    String appendDeleteHead(b delete) throws SQLException {
	StringBuilder whereSqlAppender = resetBuilder();
	whereSqlAppender.append("DELETE ");
	// Each flag that is set adds its keyword before FROM, always in the order LOW_PRIORITY, QUICK,
	// IGNORE.
	if (delete.f())
	    whereSqlAppender.append("LOW_PRIORITY ");
	if (delete.g())
	    whereSqlAppender.append("QUICK ");
	if (delete.h())
	    whereSqlAppender.append("IGNORE ");
	whereSqlAppender.append("FROM ");
	whereSqlAppender.append(getTableInfo().getName());
	return whereSqlAppender.toString();
    }

    /**
     * A non-null where gives " WHERE " plus the visited text, then " AND " plus extraWhere if that
     * is non-empty. With no where, a non-empty extraWhere gives " WHERE " plus extraWhere.
     * Otherwise the result is an empty string.
     */
    String appendWhere(c_2 where, String extraWhere) {
	StringBuilder whereSqlAppender = resetBuilder();
	if (where != null) {
	    whereSqlAppender.append(" WHERE ");
	    where.a(this);
	    if (extraWhere != null && !extraWhere.isEmpty()) {
		whereSqlAppender.append(" AND ");
		whereSqlAppender.append(extraWhere);
	    }
	} else {
	    if (extraWhere != null && !extraWhere.isEmpty()) {
		whereSqlAppender.append(" WHERE ");
		whereSqlAppender.append(extraWhere);
	    }
	}
	return whereSqlAppender.toString();
    }

    @Override
    public String buildImageSql(TxcStatement stmt) {
	b delete = getDeleteStatement();
	StringBuilder whereSqlAppender = new StringBuilder();
	whereSqlAppender.append(appendWhere(delete.c(), null));
	whereSqlAppender.append(appendOrderBy(delete.d()));
	whereSqlAppender.append(appendLimit(delete.e()));
	if (log2.isDebugEnabled2())
	    log2.debug("whereSqlAppender:" + whereSqlAppender.toString());
	return whereSqlAppender.toString();
    }

    @Override
    public TxcTable fetchTableImage(TxcStatement stmt) throws SQLException {
	// Example: a DELETE with a WHERE and a LIMIT gives getSelectSql() + " WHERE …" + " LIMIT …" +
	// " FOR UPDATE", so the rows are locked while their front image is read.
	setFrontImage(fetchFrontImage(
		stmt,
		new StringBuilder(getSelectSql()).append(buildImageSql(stmt))
			.append(" FOR UPDATE").toString()));
	return getFrontImage();
    }

    @Override
    public TxcTable fetchPkTable(TxcStatement stmt) throws SQLException {
	// The rear image comes from createTable, not from a query.
	setRearImage(createTable());
	return getRearImage();
    }
}
