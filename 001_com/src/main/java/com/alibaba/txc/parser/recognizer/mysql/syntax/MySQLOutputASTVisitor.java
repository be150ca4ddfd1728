/*
 * Turns this parser's statement and expression nodes back into single-line MySQL text by appending
 * to one shared StringBuilder as the tree is walked. Each visit method writes its own keywords and
 * hands children back through accept, so nested nodes land in text order and the order of appends
 * is the order of clauses. Parts still held as druid objects go through printDruid, whose printer
 * writes into the same builder and passes each '?' back to visit(ParamMarker), so overriding that
 * one method changes every marker. WHERE, ORDER BY and LIMIT tails share printTail, and lists are
 * joined by loops that put a separator before every element after the first.
 */
package com.alibaba.txc.parser.recognizer.mysql.syntax;

import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.misc.DruidExpression;
import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNull;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.fragment.GroupBy;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.SortOrder;
import com.alibaba.txc.parser.ast.fragment.tableref.DruidTableReference;
import com.alibaba.txc.parser.ast.fragment.tableref.TableRefFactor;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.DruidStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLDeleteStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectUnionStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;
import com.a.a.a.c.Pair;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * Prints nodes back as MySQL text into {@link #appendable}, on one line, with every '?' marker
 * written where it stood, so the printed SQL takes the same parameters in the same order.
 * Subclasses build their own SQL from parts of a statement by clearing and reusing the builder.
 */
public class MySQLOutputASTVisitor implements SQLASTVisitor {

    /**
     * Shared with every DruidMySQLPrinter made by printDruid; nothing here clears it, so text
     * builds up across accept calls until a caller resets it.
     */
    protected final StringBuilder appendable;

    public MySQLOutputASTVisitor(StringBuilder appendable) {
        this.appendable = appendable;
    }

    /**
     * Returns everything appended so far, not only the last node visited.
     */
    public String getSql() {
        return appendable.toString();
    }

    /**
     * The MySQL text of one node.
     */
    public static String toSql(ASTNode node) {
        // A fresh builder per call, so the result holds this node's text alone.
        MySQLOutputASTVisitor visitor = new MySQLOutputASTVisitor(new StringBuilder());
        node.accept(visitor);
        return visitor.getSql();
    }

    /**
     * A string literal in single quotes, with backslashes and quotes escaped: it's gives 'it''s'.
     */
    public static String quoteString(String text) {
        // Each replace runs over the whole text before wrapping, so the input a\'b becomes a\\'b,
        // then a\\''b, then 'a\\''b'.
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    protected void printList(List<? extends ASTNode> list) {
        printList(list, ", ");
    }

    /**
     * An empty list appends nothing, not even a separator; three nodes get two separators, as in
     * "a, b, c".
     */
    protected void printList(List<? extends ASTNode> list, String sep) {
        boolean isFst = true;
        for (ASTNode node : list) {
            if (isFst) {
                isFst = false;
            } else {
                appendable.append(sep);
            }
            node.accept(this);
        }
    }

    /**
     * A new printer for each call; it writes into the same builder, so druid's text lands at the
     * current position between this visitor's own appends.
     */
    protected void printDruid(SQLObject object) {
        object.accept(new DruidMySQLPrinter(appendable, this));
    }

    @Override
    public void visit(Identifier node) {
        // The parent prints first by recursion, so each level of qualifier comes before its child
        // with a dot between, e.g. s.t.col when col has parent t and t has parent s.
        if (node.getParent() != null) {
            node.getParent().accept(this);
            appendable.append('.');
        }
        appendable.append(node.getIdText());
    }

    @Override
    public void visit(ParamMarker node) {
        // The node's index is not written, so only text order ties markers to parameters;
        // DruidMySQLPrinter calls this method for druid-held markers too.
        appendable.append('?');
    }

    @Override
    public void visit(RowExpression node) {
        appendable.append('(');
        printList(node.getRowExprList());
        appendable.append(')');
    }

    @Override
    public void visit(LiteralNull node) {
        appendable.append("NULL");
    }

    @Override
    public void visit(LiteralNumber node) {
        appendable.append(node.getNumber());
    }

    @Override
    public void visit(LiteralString node) {
        // N marks a national-character literal, e.g. N'x'; the quoting is the same quoteString the
        // druid printer uses.
        if (node.isNchars()) {
            appendable.append('N');
        }
        appendable.append(quoteString(node.getString()));
    }

    @Override
    public void visit(DruidExpression node) {
        printDruid(node.getExpr());
    }

    @Override
    public void visit(Limit node) {
        appendable.append("LIMIT ");
        // Three forms: size alone gives "LIMIT 10"; offset after size gives "LIMIT 10 OFFSET 20";
        // otherwise the comma form with the offset first, "LIMIT 20, 10".
        if (node.getOffset() == null) {
            node.getSize().accept(this);
        } else if (node.isOffsetAfterSize()) {
            node.getSize().accept(this);
            appendable.append(" OFFSET ");
            node.getOffset().accept(this);
        } else {
            node.getOffset().accept(this);
            appendable.append(", ");
            node.getSize().accept(this);
        }
    }

    @Override
    public void visit(OrderBy node) {
        appendable.append("ORDER BY ");
        printOrderList(node.getOrderByList());
    }

    @Override
    public void visit(GroupBy node) {
        appendable.append("GROUP BY ");
        printOrderList(node.getOrderByList());
        if (node.isWithRollup()) {
            appendable.append(" WITH ROLLUP");
        }
    }

    /**
     * Only DESC is written after an expression; any other sort order prints nothing, leaving
     * MySQL's default ascending order.
     */
    private void printOrderList(List<Pair<Expression, SortOrder>> list) {
        boolean isFst = true;
        for (Pair<Expression, SortOrder> p : list) {
            if (isFst) {
                isFst = false;
            } else {
                appendable.append(", ");
            }
            p.getKey().accept(this);
            if (p.getValue() == SortOrder.DESC) {
                appendable.append(" DESC");
            }
        }
    }

    @Override
    public void visit(TableReferences node) {
        printList(node.getTableReferenceList());
    }

    @Override
    public void visit(TableRefFactor node) {
        node.getTable().accept(this);
        if (node.getAlias() != null) {
            appendable.append(" AS ").append(node.getAlias());
        }
    }

    @Override
    public void visit(DruidTableReference node) {
        printDruid(node.getTableSource());
    }

    @Override
    public void visit(DMLInsertStatement node) {
        appendable.append("INSERT ");
        // Only DELAY, HIGH and LOW add a keyword; any other mode gives plain INSERT.
        switch (node.getMode()) {
            case DELAY:
                appendable.append("DELAYED ");
                break;
            case HIGH:
                appendable.append("HIGH_PRIORITY ");
                break;
            case LOW:
                appendable.append("LOW_PRIORITY ");
                break;
            default:
                break;
        }
        if (node.isIgnore()) {
            appendable.append("IGNORE ");
        }
        appendable.append("INTO ");
        node.getTable().accept(this);
        // Appended even without a column list, so both "INTO t VALUES" and "INTO t (a, b) VALUES"
        // get one space before what follows.
        appendable.append(' ');
        List<Identifier> cols = node.getColumnNameList();
        if (cols != null && !cols.isEmpty()) {
            appendable.append('(');
            printList(cols);
            appendable.append(") ");
        }
        QueryExpression select = node.getSelect();
        // A null select means a VALUES insert: each row prints in parentheses and rows are joined
        // by ", ", e.g. VALUES (?, ?), (1, 2).
        if (select == null) {
            appendable.append("VALUES ");
            printList(node.getRowList());
        } else {
            select.accept(this);
        }
        // Writes nothing when there are no duplicate-key assignments.
        printAssignments(" ON DUPLICATE KEY UPDATE ", node.getDuplicateUpdate());
    }

    private void printAssignments(String head, List<Pair<Identifier, Expression>> list) {
        // Null and empty lists are treated alike: no head and no text. The head carries its own
        // spaces, so callers pass " SET " or " ON DUPLICATE KEY UPDATE ".
        if (list == null || list.isEmpty()) {
            return;
        }
        appendable.append(head);
        boolean isFst = true;
        for (Pair<Identifier, Expression> p : list) {
            if (isFst) {
                isFst = false;
            } else {
                appendable.append(", ");
            }
            p.getKey().accept(this);
            appendable.append(" = ");
            p.getValue().accept(this);
        }
    }

    /**
     * Each clause brings its own leading space and a null argument skips it. SELECT passes a null
     * where because it writes WHERE itself, ahead of GROUP BY and HAVING.
     */
    private void printTail(Expression where, OrderBy orderBy, Limit limit) {
        if (where != null) {
            appendable.append(" WHERE ");
            where.accept(this);
        }
        if (orderBy != null) {
            appendable.append(' ');
            orderBy.accept(this);
        }
        if (limit != null) {
            appendable.append(' ');
            limit.accept(this);
        }
    }

    @Override
    public void visit(DMLUpdateStatement node) {
        appendable.append("UPDATE ");
        if (node.isLowPriority()) {
            appendable.append("LOW_PRIORITY ");
        }
        if (node.isIgnore()) {
            appendable.append("IGNORE ");
        }
        // TableReferences prints through printList, so several tables come out comma-separated.
        node.getTableRefs().accept(this);
        printAssignments(" SET ", node.getValues());
        printTail(node.getWhere(), node.getOrderBy(), node.getLimit());
    }

    @Override
    public void visit(DMLDeleteStatement node) {
        appendable.append("DELETE ");
        if (node.isLowPriority()) {
            appendable.append("LOW_PRIORITY ");
        }
        if (node.isQuick()) {
            appendable.append("QUICK ");
        }
        if (node.isIgnore()) {
            appendable.append("IGNORE ");
        }
        // Without table references this is the single-table form, "DELETE FROM t ..."; with them
        // it is the multi-table form, "DELETE t1, t2 FROM refs ...".
        if (node.getTableRefs() == null) {
            appendable.append("FROM ");
            printList(node.getTableNames());
        } else {
            printList(node.getTableNames());
            appendable.append(" FROM ");
            node.getTableRefs().accept(this);
        }
        printTail(node.getWhereCondition(), node.getOrderBy(), node.getLimit());
    }

    @Override
    public void visit(DMLSelectStatement node) {
        appendable.append("SELECT ");
        DMLSelectStatement.SelectOption option = node.getOption();
        // The option keywords are written in this fixed order whatever order the statement's own
        // text used.
        switch (option.resultDup) {
            case DISTINCT:
                appendable.append("DISTINCT ");
                break;
            case DISTINCTROW:
                appendable.append("DISTINCTROW ");
                break;
            default:
                break;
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
            default:
                break;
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
            default:
                break;
        }
        if (option.sqlCalcFoundRows) {
            appendable.append("SQL_CALC_FOUND_ROWS ");
        }
        boolean isFst = true;
        // An alias follows AS when present, e.g. "a.x AS y, COUNT(*)".
        for (Pair<Expression, String> p : node.getSelectExprList()) {
            if (isFst) {
                isFst = false;
            } else {
                appendable.append(", ");
            }
            p.getKey().accept(this);
            if (p.getValue() != null) {
                appendable.append(" AS ").append(p.getValue());
            }
        }
        if (node.getTables() != null) {
            appendable.append(" FROM ");
            node.getTables().accept(this);
        }
        if (node.getWhere() != null) {
            appendable.append(" WHERE ");
            node.getWhere().accept(this);
        }
        if (node.getGroup() != null) {
            appendable.append(' ');
            node.getGroup().accept(this);
        }
        if (node.getHaving() != null) {
            appendable.append(" HAVING ");
            node.getHaving().accept(this);
        }
        // Only ORDER BY and LIMIT remain after HAVING; the lock clause follows them, e.g. "...
        // LIMIT 1 FOR UPDATE".
        printTail(null, node.getOrder(), node.getLimit());
        switch (option.lockMode) {
            case FOR_UPDATE:
                appendable.append(" FOR UPDATE");
                break;
            case LOCK_IN_SHARE_MODE:
                appendable.append(" LOCK IN SHARE MODE");
                break;
            default:
                break;
        }
    }

    @Override
    public void visit(DMLSelectUnionStatement node) {
        List<DMLSelectStatement> list = node.getSelectStmtList();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                // Entry i-1 of the union flags joins select i-1 to select i; Boolean.TRUE.equals
                // reads null as plain UNION. Three selects with flags [true, false] give "s0 UNION
                // ALL s1 UNION s2".
                appendable.append(Boolean.TRUE.equals(node.getUnionAll().get(i - 1)) ? " UNION ALL " : " UNION ");
            }
            DMLSelectStatement select = list.get(i);
            // a SELECT with its own ORDER BY, LIMIT or lock has to stand in parentheses in a UNION
            boolean paren = select.getOrder() != null || select.getLimit() != null
                    || select.getOption().lockMode != DMLSelectStatement.LockMode.UNDEF;
            if (paren) {
                appendable.append('(');
            }
            select.accept(this);
            if (paren) {
                appendable.append(')');
            }
        }
        // The union's own ORDER BY and LIMIT come after the last select and outside any
        // parentheses, so they apply to the whole union.
        printTail(null, node.getOrderBy(), node.getLimit());
    }

    @Override
    public void visit(DruidStatement node) {
        // The statement is printed as druid holds it, with markers still routed through
        // visit(ParamMarker).
        printDruid(node.getStatement());
    }
}
