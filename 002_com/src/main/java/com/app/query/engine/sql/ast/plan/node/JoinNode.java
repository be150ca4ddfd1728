/*
 * Immutable plan node that joins a left and a right input relation on a condition expression, with
 * a flag for outer joins.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.plan.RelNode;
import com.app.query.engine.sql.model.type.expr.Expr;
import com.a.a.a.d.PlanVisitor;

public class JoinNode implements PlanNode {

    private final RelNode rightInput;

    private final RelNode leftInput;

    private final Expr condition;

    private final boolean outer;

    /**
     * The arguments run left, condition, right, outer, which is not the field order. Swapping the
     * two relations at a call site changes which side getLeftInput returns.
     */
    public JoinNode(RelNode leftInput, Expr condition, RelNode rightInput, boolean outer) {
        this.condition = condition;
        this.leftInput = leftInput;
        this.rightInput = rightInput;
        this.outer = outer;
    }

    public RelNode getLeftInput() {
        return this.leftInput;
    }

    public Expr getCondition() {
        return this.condition;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    public RelNode getRightInput() {
        return this.rightInput;
    }

    public boolean isOuter() {
        return this.outer;
    }
}
