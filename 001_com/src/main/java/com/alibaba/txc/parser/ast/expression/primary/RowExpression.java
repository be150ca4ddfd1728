/*
 * Holds one parenthesized list of expressions, such as a VALUES row or an (a, b) list, and passes
 * itself to the visitor's row visit method.
 */
package com.alibaba.txc.parser.ast.expression.primary;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.Collections;
import java.util.List;

/**
 * A parenthesized list of expressions, e.g. one row of an INSERT's VALUES.
 */
public class RowExpression implements Expression {

    private final List<Expression> rowExprList;

    public RowExpression(List<Expression> rowExprList) {
        // A null list becomes an empty, unmodifiable list, so getRowExprList never returns null.
        this.rowExprList = rowExprList == null ? Collections.<Expression>emptyList() : rowExprList;
    }

    public List<Expression> getRowExprList() {
        return rowExprList;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
