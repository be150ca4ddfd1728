/*
 * Immutable plan node that combines a left and a right relation. It carries a DataType field named
 * condition, an optional alias relation and a distinct flag.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.model.type.DataType;
import com.app.query.engine.sql.ast.plan.RelNode;
import com.a.a.a.d.PlanVisitor;

public class UnionNode implements PlanNode {

    private final RelNode left;

    private final RelNode right;

    private final DataType condition;

    private final boolean distinct;

    private final RelNode alias;

    /**
     * distinct comes from alias: a null alias gives true and any non-null alias gives false. For
     * example, new UnionNode(l, r, t, null) reports isDistinct() as true.
     */
    public UnionNode(RelNode left, RelNode right, DataType condition, RelNode alias) {
        this.left = left;
        this.right = right;
        this.condition = condition;
        this.distinct = (alias == null);
        this.alias = alias;
    }

    /**
     * alias stays null but distinct is false. This differs from passing a null alias to the
     * four-argument form, which yields true.
     */
    public UnionNode(RelNode left, RelNode right, DataType condition) {
        this.left = left;
        this.right = right;
        this.condition = condition;
        this.distinct = false;
        this.alias = null;
    }

    public RelNode getLeft() {
        return this.left;
    }

    public RelNode getRight() {
        return this.right;
    }

    public DataType getCondition() {
        return this.condition;
    }

    public boolean isDistinct() {
        return this.distinct;
    }

    public RelNode getAlias() {
        return this.alias;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

}
