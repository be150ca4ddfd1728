/*
 * Immutable plan node that wraps a single Value, fixed at construction, and passes itself to the
 * visitor's ValueNode overload.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.a.a.a.d.PlanVisitor;

public class ValueNode implements PlanNode{

    private final Value value;

    public ValueNode(Value value) {
        this.value = value;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    public Value getValue() {
        return this.value;
    }
}
