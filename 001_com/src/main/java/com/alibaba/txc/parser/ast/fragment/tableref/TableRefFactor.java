package com.alibaba.txc.parser.ast.fragment.tableref;

import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A named table with its alias as written (null when it has none), e.g. db.t AS a.
 */
public class TableRefFactor implements TableReference {

    private final Identifier table;

    /**
     * The alias is null when none is written; the table is then referred to by its own name.
     */
    private final String alias;

    public TableRefFactor(Identifier table, String alias) {
        this.table = table;
        this.alias = alias;
    }

    public Identifier getTable() {
        return table;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public boolean isSingleTable() {
        // A named table counts as single even when it has an alias.
        return true;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
