/*
 * Plan node holding a pair of relations and a boolean flag. Both are set only by the constructor,
 * since there are no setters, and visitors read them through getMapping and getFlag.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.plan.RelNode;
import com.a.a.a.c.Pair;
import com.a.a.a.d.PlanVisitor;

public class MappedNode implements PlanNode {
    private Pair<RelNode, RelNode> mapping = null;
    private boolean flag = false;

    public MappedNode(Pair<RelNode, RelNode> mapping, boolean flag) {
        this.mapping = mapping;
        this.flag = flag;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    public Pair<RelNode, RelNode> getMapping() {
        return mapping;
    }

    public boolean getFlag() {
        return flag;
    }
}
