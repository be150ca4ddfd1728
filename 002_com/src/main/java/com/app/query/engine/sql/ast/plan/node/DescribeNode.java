/*
 * Mutable plan node for a describe request. It holds a DescribeScope and the list of relations it
 * covers. Both fields stay null until their setters run, and the list is stored by reference.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.plan.RelNode;
import com.a.a.a.d.PlanVisitor;

import java.util.List;

public class DescribeNode implements PlanNode {

    private DescribeScope scope;

    private List<RelNode> tables;

    public DescribeScope getScope() {
        return scope;
    }

    public void setScope(DescribeScope scope) {
        this.scope = scope;
    }

    public List<RelNode> getTables() {
        return tables;
    }

    public void setTables(List<RelNode> tables) {
        this.tables = tables;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }
}
