package com.alibaba.txc.parser.ast.stmt.dml;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * DELETE [LOW_PRIORITY] [QUICK] [IGNORE] FROM tb [WHERE cond] [ORDER BY ...] [LIMIT n], or the
 * multi-table forms DELETE t1, t2 FROM table_refs ... / DELETE FROM t1, t2 USING table_refs ....
 * The table names are the tables rows are deleted from; tableRefs is null for the single-table
 * form.
 */
public class DMLDeleteStatement extends DMLStatement {

    private final boolean lowPriority;

    private final boolean quick;

    private final boolean ignore;

    /**
     * These are the targets before FROM or USING. The converter always gives at least one name, or
     * it throws.
     */
    private final List<Identifier> tableNames;

    /**
     * This holds the refs of FROM for DELETE t1 FROM ..., and of USING for DELETE FROM t1 USING
     * ...; it is null when neither is written.
     */
    private final TableReferences tableRefs;

    /**
     * This is null when no WHERE is written, in which case every row of the targets is deleted.
     */
    private final Expression whereCondition;

    private final OrderBy orderBy;

    /**
     * This is null when not written, and also when druid gives a limit without a row count.
     */
    private final Limit limit;

    public DMLDeleteStatement(boolean lowPriority, boolean quick, boolean ignore, List<Identifier> tableNames,
                              TableReferences tableRefs, Expression whereCondition, OrderBy orderBy, Limit limit) {
        this.lowPriority = lowPriority;
        this.quick = quick;
        this.ignore = ignore;
        this.tableNames = tableNames;
        this.tableRefs = tableRefs;
        this.whereCondition = whereCondition;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public boolean isLowPriority() {
        return lowPriority;
    }

    public boolean isQuick() {
        return quick;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public List<Identifier> getTableNames() {
        return tableNames;
    }

    public TableReferences getTableRefs() {
        return tableRefs;
    }

    public Expression getWhereCondition() {
        return whereCondition;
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
