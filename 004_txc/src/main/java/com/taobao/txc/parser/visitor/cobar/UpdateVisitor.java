/*
 * Rebuilds a parsed UPDATE as SQL and captures the row images before and after it runs. The front
 * image comes from a SELECT built by getSelectSql, followed by this statement's WHERE, ORDER BY
 * and LIMIT and " FOR UPDATE". The rear image is read afterwards with a condition built from the
 * front image. A rollback rule, taken from a hint in the SQL or from TxcContext, switches the
 * front query to getSelectSql(true) and skips the rear image. For this reason
 * executeAndGetFrontImage has to run before executeAndGetRearImage.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;
import com.a.a.a.c.Pair;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.parser.hint.TxcHint;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcUpdateVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;

public class UpdateVisitor extends CobarBaseVisitor implements ITxcUpdateVisitor {

    private static final LoggerWrap logger = LoggerInit.logger;

    public UpdateVisitor(TxcAstNode stmt) {
        super(stmt);
    }

    /**
     * The parsed statement is cast directly, so this visitor works only on UPDATE statements.
     */
    private DMLUpdateStatement thisVisitor() {
        return (DMLUpdateStatement) ((TxcAstNode) getSQLExplain()).getStatement();
    }

    public void visit(DMLUpdateStatement node) {

    }

    /**
     * Builds the same tail as getWhereCondition, with the UPDATE ... SET head in front; a null
     * clause is skipped.
     */
    public String getUserSql() throws SQLException {

        StringBuilder appendable = new StringBuilder();
        DMLUpdateStatement node = thisVisitor();
        appendable.append(getBody(node));
        Expression where = node.getWhere();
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

    @Override
    public String getWhereCondition(ITxcStatement st) {
        DMLUpdateStatement node = thisVisitor();
        StringBuilder appendable = new StringBuilder();
        Expression where = node.getWhere();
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

    public TxcTable executeAndGetFrontImage(ITxcStatement st) throws SQLException {
        //检测是否是查找规则
        String rule = TxcHint.getTxcRule(getSQLExplain().getInputSql());
        if (rule == null || rule.length() == 0) {
            rule = TxcContext.getTxcRule();
        }

        String selectStr = "";
        if (rule != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("rule:" + rule);
            }
            setRollbackRule(rule);
            selectStr = this.getSelectSql(true);
        } else {
            selectStr = this.getSelectSql();
        }

        // The tail carries no lock clause of its own, so " FOR UPDATE" is added to lock the
        // selected rows for the rest of the transaction.
        String sql = selectStr + this.getWhereCondition(st) + " FOR UPDATE";
        setFrontImage(executeFront(st, sql));
        return getFrontImage();
    }

    public TxcTable executeAndGetRearImage(ITxcStatement st) throws SQLException {
        // With a rollback rule, no rear image is taken and null is returned, so the stored rear
        // image is left as it was.
        if (getRollbackRule() != null) {
            return null;
        }

        // If there were no rows before the update there is nothing to re-read, so a new table from
        // newTxcTable is stored without running a query.
        if (getFrontImage().linesNum() == 0) {
            setRearImage(newTxcTable());
        } else {
            // 目前只支持主键查询
            String sql = getSelectSql() + this.getWhereCondition(this.getFrontImage());
            setRearImage(executeRear(st, sql));
        }

        return getRearImage();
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

    /**
     * The head is "UPDATE [LOW_PRIORITY] [IGNORE] table SET c1 = e1, c2 = e2". The table comes
     * from getTableName, which accepts only one table and writes no alias, and each column and
     * value is written by visiting it.
     */
    String getBody(DMLUpdateStatement node) throws SQLException {
        StringBuilder appendable = getNullSqlAppenderBuilder();
        appendable.append("UPDATE ");
        if (node.isLowPriority()) {
            appendable.append("LOW_PRIORITY ");
        }
        if (node.isIgnore()) {
            appendable.append("IGNORE ");
        }

        appendable.append(getSQLExplain().getTableName());
        appendable.append(" SET ");
        boolean isFst = true;
        for (Pair<Identifier, Expression> p : node.getValues()) {
            if (isFst) {
                isFst = false;
            } else {
                appendable.append(", ");
            }
            p.getKey().accept(this);
            appendable.append(" = ");
            p.getValue().accept(this);
        }
        return appendable.toString();
    }

    /**
     * An extra condition joins the parsed WHERE with AND, or becomes the whole clause when there
     * is no parsed WHERE; every call in this class passes null.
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
        } else {
            if (extraWhereCondition != null && !extraWhereCondition.isEmpty()) {
                appendable.append(" WHERE ");
                appendable.append(extraWhereCondition);
            }
        }
        return appendable.toString();
    }
}
