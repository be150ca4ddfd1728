/*
 * Immutable plan node that pairs an input relation with an expression. Both are fixed at
 * construction and read back through the getters.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.plan.RelNode;
import com.app.query.engine.sql.model.type.expr.Expr;
import com.a.a.a.d.PlanVisitor;

public class TableScanNode implements PlanNode {

    private final RelNode input;

    private final Expr expression;

    /**
     * The input comes first here, unlike ProjectNode, which takes the expression first.
     */
    public TableScanNode(RelNode input, Expr expression) {
        this.input = input;
        this.expression = expression;
    }

    public RelNode getInput() {
        return this.input;
    }

    public Expr getExpression() {
        return this.expression;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

}
