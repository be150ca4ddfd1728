/*
 * Immutable plan node that applies one projection expression to an input relation.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.plan.RelNode;
import com.app.query.engine.sql.model.type.expr.Expr;
import com.a.a.a.d.PlanVisitor;

public class ProjectNode implements PlanNode {

    private final RelNode input;

    private final Expr expression;

    /**
     * The expression comes first and the input second, the reverse of FilterNode and
     * TableScanNode.
     */
    public ProjectNode(Expr expression, RelNode input) {
        this.expression = expression;
        this.input = input;
    }

    public Expr getExpression() {
        return this.expression;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    public RelNode getInput() {
        return this.input;
    }

}
