/*
 * Holds the items of an ORDER BY clause in written order, each expression paired with its
 * direction, and hands itself to the visitor.
 */
package com.alibaba.txc.parser.ast.fragment;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.a.a.a.c.Pair;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * ORDER BY expr [ASC|DESC], ...
 */
public class OrderBy implements ASTNode {

    /**
     * An OrderBy built by the converter has at least one item, since a missing or empty clause
     * gives null instead.
     */
    private final List<Pair<Expression, SortOrder>> orderByList;

    public OrderBy(List<Pair<Expression, SortOrder>> orderByList) {
        this.orderByList = orderByList;
    }

    public List<Pair<Expression, SortOrder>> getOrderByList() {
        return orderByList;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
