/*
 * The NULL literal node; it dispatches to the visitor's null-literal visit and prints as NULL.
 */
package com.alibaba.txc.parser.ast.expression.primary.literal;

import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * The NULL literal.
 */
public class LiteralNull extends Literal {

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "NULL";
    }
}
