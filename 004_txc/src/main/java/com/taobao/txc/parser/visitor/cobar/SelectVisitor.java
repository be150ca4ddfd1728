/*
 * Rebuilds a parsed SELECT as SQL text and gives the select side of the image interface.
 * getUserSql and getWhereCondition build the same tail (WHERE, GROUP BY, HAVING, ORDER BY, LIMIT,
 * lock clause), and getUserSql puts the head from getBody in front of it. Each fragment helper
 * takes a builder from getNullSqlAppenderBuilder, adds its keyword, lets the node visit this
 * visitor and returns the builder's text, so fragments are produced one at a time in clause order.
 * Front and rear images are new tables from newTxcTable and run no query. getSelectSqlByPK reuses
 * the head to re-read rows by primary key.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.fragment.GroupBy;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectUnionStatement;
import com.a.a.a.c.Pair;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcSelectVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SelectVisitor extends CobarBaseVisitor implements ITxcSelectVisitor {

    private static final LoggerWrap logger = LoggerInit.logger;

    public SelectVisitor(TxcAstNode stmt) {
        super(stmt);
    }

    /**
     * For a UNION only the first SELECT in the list is used, so all SQL built here covers that
     * first branch alone; a statement of any other kind fails the cast.
     */
    private DMLSelectStatement thisVisitor() {
        SQLStatement statement = ((TxcAstNode) getSQLExplain()).getStatement();
        if (statement instanceof DMLSelectUnionStatement) {
            statement = ((DMLSelectUnionStatement) statement).getSelectStmtList().get(0);
        }
        return (DMLSelectStatement) statement;
    }

    public void visit(DMLSelectStatement node) {

    }

    /**
     * Clauses are appended in SQL order, and a null clause skips its keyword and visit. Passing
     * null as the extra condition keeps the WHERE exactly as parsed, so "select a from t where id
     * = 1 for update" comes back as the head, " WHERE ", the visited condition and " FOR UPDATE".
     */
    public String getUserSql() throws SQLException {
        DMLSelectStatement node = thisVisitor();
        StringBuilder appendable = new StringBuilder();
        appendable.append(getBody(node));
        Expression where = node.getWhere();
        appendable.append(getWhere(where, null));
        GroupBy group = node.getGroup();
        appendable.append(getGroupBy(group));
        Expression having = node.getHaving();
        appendable.append(getHaving(having));
        OrderBy order = node.getOrder();
        appendable.append(getOrderBy(order));
        Limit limit = node.getLimit();
        appendable.append(getLimit(limit));
        appendable.append(fixOption(node));
        if (logger.isDebugEnabled()) {
            logger.debug(appendable.toString());
        }
        return appendable.toString();
    }

    @Override
    public String getUserSql0() throws SQLException {

        return getUserSql();
    }

    @Override
    public String getWhereCondition(ITxcStatement st) {
        DMLSelectStatement node = thisVisitor();
        StringBuilder appendable = new StringBuilder();
        Expression where = node.getWhere();
        appendable.append(getWhere(where, null));
        GroupBy group = node.getGroup();
        appendable.append(getGroupBy(group));
        Expression having = node.getHaving();
        appendable.append(getHaving(having));
        OrderBy order = node.getOrder();
        appendable.append(getOrderBy(order));
        Limit limit = node.getLimit();
        appendable.append(getLimit(limit));
        appendable.append(fixOption(node));
        return appendable.toString();
    }

    @Override
    public TxcTable executeAndGetFrontImage(ITxcStatement st) throws SQLException {
        setFrontImage(newTxcTable());
        return getFrontImage();
    }

    @Override
    public TxcTable executeAndGetRearImage(ITxcStatement st) throws SQLException {
        // Select 语句没有后镜像
        setRearImage(newTxcTable());
        return getRearImage();
    }

    /**
     * Only the row lock is rendered here: FOR_UPDATE and LOCK_IN_SHARE_MODE add their clause with
     * a leading space, UNDEF adds nothing, and any other mode throws IllegalArgumentException
     * carrying the whole option.
     */
    String fixOption(DMLSelectStatement node) {
        StringBuilder appendable = getNullSqlAppenderBuilder();
        DMLSelectStatement.SelectOption option = node.getOption();
        switch (option.lockMode) {
            case FOR_UPDATE:
                appendable.append(" FOR UPDATE");
                break;
            case LOCK_IN_SHARE_MODE:
                appendable.append(" LOCK IN SHARE MODE");
                break;
            case UNDEF:
                break;
            default:
            {
                throw new IllegalArgumentException("unknown option for SELECT: " + option);
            }
        }
        return appendable.toString();
    }

    /**
     * Only a separating space is written here, unlike getHaving, which writes its own keyword; the
     * rest of the clause comes from visiting the node. getOrderBy and getGroupBy follow the same
     * pattern.
     */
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
     * The HAVING node is a bare expression, so its keyword is written here before the visit.
     */
    String getHaving(Expression having) {
        StringBuilder appendable = getNullSqlAppenderBuilder();
        if (having != null) {
            appendable.append(" HAVING ");
            having.accept(this);
        }
        return appendable.toString();
    }

    String getGroupBy(GroupBy group) {
        StringBuilder appendable = getNullSqlAppenderBuilder();
        if (group != null) {
            appendable.append(' ');
            group.accept(this);
        }
        return appendable.toString();
    }

    /**
     * Modifiers follow a fixed order: DISTINCT or DISTINCTROW, HIGH_PRIORITY, STRAIGHT_JOIN,
     * result size, SQL_BUFFER_RESULT, query cache, then SQL_CALC_FOUND_ROWS. Each one ends in a
     * space so the next word can follow it directly. ALL and UNDEF write nothing, and an unknown
     * value throws IllegalArgumentException.
     */
    String getBody(DMLSelectStatement node) throws SQLException {
        StringBuilder appendable = getNullSqlAppenderBuilder();
        appendable.append("SELECT ");
        DMLSelectStatement.SelectOption option = node.getOption();
        switch (option.resultDup) {
            case ALL:
                break;
            case DISTINCT:
                appendable.append("DISTINCT ");
                break;
            case DISTINCTROW:
                appendable.append("DISTINCTROW ");
                break;
            default:
            {
                throw new IllegalArgumentException("unknown option for SELECT: " + option);
            }
        }
        if (option.highPriority) {
            appendable.append("HIGH_PRIORITY ");
        }
        if (option.straightJoin) {
            appendable.append("STRAIGHT_JOIN ");
        }
        switch (option.resultSize) {
            case SQL_BIG_RESULT:
                appendable.append("SQL_BIG_RESULT ");
                break;
            case SQL_SMALL_RESULT:
                appendable.append("SQL_SMALL_RESULT ");
                break;
            case UNDEF:
                break;
            default:
            {
                throw new IllegalArgumentException("unknown option for SELECT: " + option);
            }
        }
        if (option.sqlBufferResult) {
            appendable.append("SQL_BUFFER_RESULT ");
        }
        switch (option.queryCache) {
            case SQL_CACHE:
                appendable.append("SQL_CACHE ");
                break;
            case SQL_NO_CACHE:
                appendable.append("SQL_NO_CACHE ");
                break;
            case UNDEF:
                break;
            default:
            {
                throw new IllegalArgumentException("unknown option for SELECT: " + option);
            }
        }
        if (option.sqlCalcFoundRows) {
            appendable.append("SQL_CALC_FOUND_ROWS ");
        }
        // Expressions are joined with ", " after the first one. A subquery is wrapped in
        // parentheses and an alias is added as " AS alias", so "a, (select max(b) from u) m"
        // becomes "a, (...) AS m".
        boolean isFst = true;
        List<Pair<Expression, String>> exprList = node.getSelectExprList();
        for (Pair<Expression, String> p : exprList) {
            if (isFst) {
                isFst = false;
            } else {
                appendable.append(", ");
            }
            if (p.getKey() instanceof DMLSelectStatement) {
                appendable.append("(");
            }
            p.getKey().accept(this);
            if (p.getKey() instanceof DMLSelectStatement) {
                appendable.append(")");
            }
            String alias = p.getValue();
            if (alias != null) {
                appendable.append(" AS ").append(alias);
            }
        }

        // FROM takes the single name resolved by getTableName rather than visiting the table
        // references, so a table alias is not written and more than one table throws SQLException.
        // With no tables, the head ends after the select list.
        TableReferences from = node.getTables();
        if (from != null) {
            appendable.append(" FROM ");
            appendable.append(getSQLExplain().getTableName());
        }
        return appendable.toString();
    }

    /**
     * An extra condition joins the parsed one with AND: "a = 1" plus "id IN (3)" gives " WHERE a =
     * 1 AND id IN (3)". With no parsed WHERE, the extra condition becomes the whole clause. A null
     * or empty extra condition leaves only the parsed part.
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

    /**
     * Builds a query that re-reads the rows of table by primary key: the head from getBody, then "
     * WHERE pk IN (...)". The original WHERE, GROUP BY and lock clauses are not carried over. A
     * null table, missing metadata or empty key name throws SQLException before any text is built.
     */
    public String getSelectSqlByPK(TxcTable table) throws SQLException {
        if (table == null)
            throw new SQLException("table is not exit");
        TxcTableMeta tableMeta = getTableMeta();
        if (tableMeta == null)
            throw new SQLException("tableMeta is null");
        String pkName = tableMeta.getPkName();
        if (StringUtils.isEmpty(pkName))
            throw new SQLException("pkName is null");
        List<TxcLine> ls = table.getLinesList();

        DMLSelectStatement node = thisVisitor();
        StringBuilder sb = new StringBuilder();
        sb.append(getBody(node));
        // A table with no lines yields " WHERE 1=0", which is still valid SQL and matches no row.
        if (table.linesNum() != 0) {
            sb.append(" WHERE ");
            sb.append(pkName);
            sb.append(" IN (");
            boolean flag = false;
            // One value is added per field that matches pkName, written as an SQL literal by
            // TxcObjectWapper.
            // Duplicate keys are kept.
            for (TxcLine line : ls) {
                for (TxcField field : line.getFieldsList()) {
                    if (field.isKey(pkName)) {
                        // flag becomes true at the first key value, so commas go only between
                        // values: keys 3 and 7 give "IN (3,7)".
                        if (flag)
                            sb.append(",");
                        else
                            flag = true;
                        TxcObjectWapper.appendParamMarkerObject(field.getValue(), sb);
                    }
                }
            }
            sb.append(")");
        } else {
            sb.append(" WHERE 1=0");
        }

        String ret = sb.toString();
        // The query is logged at info level with the current transaction id, so it can be matched
        // to its transaction.
        logger.info(String.format("[xid:%d] [%s]", TxcContext.getTransactionId(), ret));
        return ret;
    }

}
