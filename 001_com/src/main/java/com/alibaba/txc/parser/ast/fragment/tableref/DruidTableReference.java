package com.alibaba.txc.parser.ast.fragment.tableref;

import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A join or a derived table, kept as druid's MySQL parser built it and printed back by druid's
 * MySQL output.
 */
public class DruidTableReference implements TableReference {

    private final SQLTableSource tableSource;

    public DruidTableReference(SQLTableSource tableSource) {
        this.tableSource = tableSource;
    }

    public SQLTableSource getTableSource() {
        return tableSource;
    }

    @Override
    public boolean isSingleTable() {
        // This is always false, even for a derived table over one table, so single-table handling
        // never gets druid's node.
        return false;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
