/*
 * Immutable plan node that filters an input relation by a predicate expression. A flag marks
 * whether that predicate is negated.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.plan.RelNode;
import com.app.query.engine.sql.model.type.expr.Expr;
import com.a.a.a.d.PlanVisitor;

public class FilterNode implements PlanNode {

    private final RelNode input;

    private final Expr predicate;

    /**
     * When true, the predicate counts as negated. This node never inverts the predicate itself, so
     * that is left to whoever reads getNegated.
     */
    private final boolean negated;

    public FilterNode(RelNode input, Expr predicate, boolean negated) {
        this.predicate = predicate;
        this.input = input;
        this.negated = negated;
    }

    public RelNode getInput() {
        return this.input;
    }

    public Expr getPredicate() {
        return this.predicate;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    public boolean getNegated() {
        return this.negated;
    }

}
