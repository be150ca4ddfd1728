/*
 * Holds the items of a GROUP BY clause, each an expression paired with its sort direction, plus
 * the WITH ROLLUP flag, and hands itself to the visitor.
 */
package com.alibaba.txc.parser.ast.fragment;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.a.a.a.c.Pair;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * GROUP BY expr [ASC|DESC], ... [WITH ROLLUP]. The HAVING condition belongs to the SELECT.
 */
public class GroupBy implements ASTNode {

    /**
     * Items are in written order; the converter gives ASC to an item written without a direction.
     */
    private final List<Pair<Expression, SortOrder>> orderByList;

    private final boolean withRollup;

    public GroupBy(List<Pair<Expression, SortOrder>> orderByList, boolean withRollup) {
        this.orderByList = orderByList;
        this.withRollup = withRollup;
    }

    public List<Pair<Expression, SortOrder>> getOrderByList() {
        return orderByList;
    }

    public boolean isWithRollup() {
        return withRollup;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
