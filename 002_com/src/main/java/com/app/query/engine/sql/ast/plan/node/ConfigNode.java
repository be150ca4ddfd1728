/*
 * Plan node that carries a pair of relations, set only in the constructor. Visitors read the pair
 * unchanged through getMapping.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.plan.RelNode;
import com.a.a.a.c.Pair;
import com.a.a.a.d.PlanVisitor;

public class ConfigNode implements PlanNode {
    private Pair<RelNode, RelNode> mapping = null;

    public ConfigNode(Pair<RelNode, RelNode> mapping) {
        this.mapping = mapping;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    public Pair<RelNode, RelNode> getMapping() {
        return mapping;
    }
}
