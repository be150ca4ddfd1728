package com.alibaba.txc.parser.ast.fragment.tableref;

import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * The comma-separated table list of FROM (or of UPDATE / DELETE).
 */
public class TableReferences implements TableReference {

    /**
     * The comma-separated items are in written order; a null list is treated by isSingleTable as
     * not single.
     */
    private final List<TableReference> list;

    public TableReferences(List<TableReference> list) {
        this.list = list;
    }

    public List<TableReference> getTableReferenceList() {
        return list;
    }

    /**
     * True for exactly one plain table.
     */
    @Override
    public boolean isSingleTable() {
        // A list of one join is not single, because the inner item's answer decides.
        return list != null && list.size() == 1 && list.get(0).isSingleTable();
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
