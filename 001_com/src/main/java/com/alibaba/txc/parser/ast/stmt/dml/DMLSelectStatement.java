/*
 * Models one SELECT query block: its modifiers and lock mode in a mutable SelectOption, the select
 * list with aliases, and the optional FROM, WHERE, GROUP BY, HAVING, ORDER BY and LIMIT parts. As
 * a QueryExpression it can also stand as the source of INSERT ... SELECT or as one member of a
 * UNION, and the visitor receives it through accept.
 */
package com.alibaba.txc.parser.ast.stmt.dml;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.fragment.GroupBy;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.a.a.a.c.Pair;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * SELECT [options] expr [AS alias], ... [FROM table_refs] [WHERE cond] [GROUP BY ...]
 * [HAVING cond] [ORDER BY ...] [LIMIT ...] [FOR UPDATE | LOCK IN SHARE MODE].
 * The select list pairs each expression with its alias (null when none); clauses not written are
 * null.
 */
public class DMLSelectStatement extends DMLStatement implements QueryExpression {

    /**
     * Set from the quantifier after SELECT; the converter maps UNIQUE to DISTINCT as well.
     */
    public enum SelectDuplicationStrategy {
        /** ALL, also when nothing is written */
        ALL,
        DISTINCT,
        DISTINCTROW
    }

    /**
     * UNDEF when neither SQL_CACHE nor SQL_NO_CACHE is written.
     */
    public enum QueryCacheStrategy {
        UNDEF,
        SQL_CACHE,
        SQL_NO_CACHE
    }

    /**
     * When both are flagged, the converter prefers SQL_BIG_RESULT.
     */
    public enum SmallOrBigResult {
        UNDEF,
        SQL_SMALL_RESULT,
        SQL_BIG_RESULT
    }

    /**
     * The converter picks FOR_UPDATE over LOCK_IN_SHARE_MODE if both are flagged.
     */
    public enum LockMode {
        UNDEF,
        FOR_UPDATE,
        LOCK_IN_SHARE_MODE
    }

    /**
     * The modifiers written after SELECT, and the locking read at the end.
     */
    public static final class SelectOption {
        /**
         * Fields are public and mutable: the converter fills a fresh instance field by field, and
         * each default here stands for a modifier that was not written.
         */
        public SelectDuplicationStrategy resultDup = SelectDuplicationStrategy.ALL;
        public boolean highPriority = false;
        public boolean straightJoin = false;
        public SmallOrBigResult resultSize = SmallOrBigResult.UNDEF;
        public boolean sqlBufferResult = false;
        public QueryCacheStrategy queryCache = QueryCacheStrategy.UNDEF;
        public boolean sqlCalcFoundRows = false;
        public LockMode lockMode = LockMode.UNDEF;

        @Override
        public String toString() {
            return "SelectOption{resultDup=" + resultDup + ", highPriority=" + highPriority + ", straightJoin="
                    + straightJoin + ", resultSize=" + resultSize + ", sqlBufferResult=" + sqlBufferResult
                    + ", queryCache=" + queryCache + ", sqlCalcFoundRows=" + sqlCalcFoundRows + ", lockMode="
                    + lockMode + "}";
        }
    }

    private final SelectOption option;

    /**
     * Kept in select-list order; a wildcard item is the identifier "*".
     */
    private final List<Pair<Expression, String>> selectExprList;

    private final TableReferences tables;

    private final Expression where;

    private final GroupBy group;

    /**
     * HAVING is held here, not in GroupBy, and may be set even when there is no GROUP BY item.
     */
    private final Expression having;

    private final OrderBy order;

    private final Limit limit;

    public DMLSelectStatement(SelectOption option, List<Pair<Expression, String>> selectExprList,
                              TableReferences tables, Expression where, GroupBy group, Expression having,
                              OrderBy order, Limit limit) {
        // A null option is replaced by all-default modifiers, so getOption never returns null.
        this.option = option == null ? new SelectOption() : option;
        this.selectExprList = selectExprList;
        this.tables = tables;
        this.where = where;
        this.group = group;
        this.having = having;
        this.order = order;
        this.limit = limit;
    }

    public SelectOption getOption() {
        return option;
    }

    public List<Pair<Expression, String>> getSelectExprList() {
        return selectExprList;
    }

    public TableReferences getTables() {
        return tables;
    }

    public Expression getWhere() {
        return where;
    }

    public GroupBy getGroup() {
        return group;
    }

    public Expression getHaving() {
        return having;
    }

    public OrderBy getOrder() {
        return order;
    }

    public Limit getLimit() {
        return limit;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
