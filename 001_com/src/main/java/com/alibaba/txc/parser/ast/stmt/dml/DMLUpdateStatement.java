/*
 * Models an UPDATE: the target table list, the SET assignments in written order, and the optional
 * WHERE, ORDER BY and LIMIT, with the LOW_PRIORITY and IGNORE flags. The converter builds it, the
 * visitor receives it through accept, and toString prints it back as MySQL through the base class.
 */
package com.alibaba.txc.parser.ast.stmt.dml;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.a.a.a.c.Pair;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * UPDATE [LOW_PRIORITY] [IGNORE] table_refs SET col = expr, ... [WHERE cond] [ORDER BY ...]
 * [LIMIT n]. Where, order by and limit are null when not written.
 */
public class DMLUpdateStatement extends DMLStatement {

    private final boolean lowPriority;

    private final boolean ignore;

    /**
     * May hold several tables or joins for the multi-table form; isSingleTable tells whether it is
     * one plain table.
     */
    private final TableReferences tableRefs;

    /**
     * Each pair is a column name and the expression assigned to it, in SET order; nothing merges a
     * column written twice.
     */
    private final List<Pair<Identifier, Expression>> values;

    private final Expression where;

    private final OrderBy orderBy;

    private final Limit limit;

    public DMLUpdateStatement(boolean lowPriority, boolean ignore, TableReferences tableRefs,
                              List<Pair<Identifier, Expression>> values, Expression where, OrderBy orderBy,
                              Limit limit) {
        this.lowPriority = lowPriority;
        this.ignore = ignore;
        this.tableRefs = tableRefs;
        this.values = values;
        this.where = where;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public boolean isLowPriority() {
        return lowPriority;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public TableReferences getTableRefs() {
        return tableRefs;
    }

    public List<Pair<Identifier, Expression>> getValues() {
        return values;
    }

    public Expression getWhere() {
        return where;
    }

    public OrderBy getOrderBy() {
        return orderBy;
    }

    public Limit getLimit() {
        return limit;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
