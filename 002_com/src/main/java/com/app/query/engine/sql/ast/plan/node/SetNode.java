/*
 * Mutable, visitable holder that pairs a SelectSpec with one column and serves as the source of an
 * IndexNode. Both fields are null until their setters run.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.Column;
import com.app.query.engine.sql.Visitable;
import com.a.a.a.d.PlanVisitor;

public class SetNode implements Visitable {

    private SelectSpec spec;

    private Column column;

    public SelectSpec getSpec() {
        return spec;
    }

    public void setSpec(SelectSpec spec) {
        this.spec = spec;
    }

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    public Column getColumn() {
        return column;
    }

    public void setColumn(Column column) {
        this.column = column;
    }
}
