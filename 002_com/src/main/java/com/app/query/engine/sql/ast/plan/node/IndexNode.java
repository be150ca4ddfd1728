/*
 * Mutable holder that is visitable but not a PlanNode. It wraps a SetNode source with limit,
 * offset, sort and window settings, each of which stays null until set.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.Visitable;
import com.a.a.a.d.PlanVisitor;

import java.util.List;

public class IndexNode implements Visitable {

    private SetNode source;

    /**
     * Boxed, so null means no limit was given. setLimit takes a primitive int, so once a limit is
     * set it cannot go back to null.
     */
    private Integer limit;

    private SortSpec sortSpec;

    private Integer offset;

    private List<WindowSpec> windows;

    @Override
    public void accept(PlanVisitor visitor) {
        visitor.visit(this);
    }

    public SetNode getSource() {
        return source;
    }

    public void setSource(SetNode source) {
        this.source = source;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public SortSpec getSortSpec() {
        return sortSpec;
    }

    public void setSortSpec(SortSpec sortSpec) {
        this.sortSpec = sortSpec;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setWindows(List<WindowSpec> windows) {
        this.windows = windows;
    }
}
