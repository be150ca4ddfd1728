/*
 * Mutable plan node for a show request. It holds a ShowScope and the list of relations it applies
 * to. Both stay null until set, and the list is stored by reference.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.plan.RelNode;
import com.a.a.a.d.PlanVisitor;

import java.util.List;

public class ShowNode implements PlanNode {

    private ShowScope scope;

    private List<RelNode> tables;

    public ShowScope getScope() {
        return scope;
    }

    public void setScope(ShowScope scope) {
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
