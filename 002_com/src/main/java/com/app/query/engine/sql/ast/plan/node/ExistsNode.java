/*
 * Immutable plan node that wraps one input relation and passes itself to the visitor's ExistsNode
 * overload.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.plan.RelNode;
import com.a.a.a.d.PlanVisitor;

public class ExistsNode implements PlanNode {

    private final RelNode input;

    public ExistsNode(RelNode input) {
        this.input = input;
    }

    public RelNode getInput() {
        return this.input;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }
}
