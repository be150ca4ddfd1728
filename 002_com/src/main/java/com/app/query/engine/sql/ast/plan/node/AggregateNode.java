/*
 * Plan node for aggregation over an input relation. It is either grouped by one key column or
 * taken over the whole input with no key.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.Column;
import com.app.query.engine.sql.ast.plan.RelNode;
import com.a.a.a.d.PlanVisitor;

public class AggregateNode implements PlanNode {

    private final RelNode input;

    private final Column groupKey;

    private final boolean hasNoKey;

    public AggregateNode(RelNode input, Column groupKey) {
        this.input = input;
        this.groupKey = groupKey;
        this.hasNoKey = false;
    }

    /**
     * groupKey stays null and hasNoKey is true. The two-argument form always sets hasNoKey to
     * false, even when it is given a null key.
     */
    public AggregateNode(RelNode input) {
        this.input = input;
        this.groupKey = null;
        this.hasNoKey = true;
    }

    public RelNode getInput() {
        return this.input;
    }

    public Column getGroupKey() {
        return this.groupKey;
    }

    public boolean hasNoKey() {
        return this.hasNoKey;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

}
