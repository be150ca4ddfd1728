/*
 * Immutable plan node that refers to a single Table rather than a relation. It passes itself to
 * the visitor's ShowTableNode overload.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.plan.table.Table;
import com.a.a.a.d.PlanVisitor;

public class ShowTableNode implements PlanNode {

    private final Table table;

    public ShowTableNode(Table table) {
        this.table = table;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    public Table getTable() {
        return this.table;
    }

}
