/*
 * Window definition built through setters: a partition column, a frame type, an order column and a
 * list of sort items. Each field starts null and is set on its own, and the items list is stored
 * by reference.
 */
package com.app.query.engine.sql.ast.plan.node;

import com.app.query.engine.sql.ast.Column;

import java.util.List;

public class WindowSpec {
    private Column partitionBy;
    private FrameType frame;
    private Column orderBy;
    private List<SortItem> items;

    public void setItems(List<SortItem> items) {
        this.items = items;
    }

    public void setPartitionBy(Column partitionBy) {
        this.partitionBy = partitionBy;
    }

    public void setFrame(FrameType frame) {
        this.frame = frame;
    }

    public void setOrderBy(Column orderBy) {
        this.orderBy = orderBy;
    }
}
