package com.alibaba.txc.parser.ast.stmt.dml;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.a.a.a.c.Pair;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * INSERT [LOW_PRIORITY | DELAYED | HIGH_PRIORITY] [IGNORE] INTO tb [(col, ...)]
 * {VALUES (row), ... | select} [ON DUPLICATE KEY UPDATE col = expr, ...].
 * The column list is null when none is written; the row list is null for INSERT ... SELECT, and
 * the select is null for VALUES.
 */
public class DMLInsertStatement extends DMLStatement {

    /**
     * The priorities exclude each other; the converter checks LOW, then DELAYED, then HIGH.
     */
    public enum InsertMode {
        /** no priority written */
        UNDEF,
        LOW,
        DELAY,
        HIGH
    }

    private final InsertMode mode;

    private final boolean ignore;

    private final Identifier table;

    /**
     * This is null, not empty, when no column list is written; the values then go to the table's
     * columns in their defined order.
     */
    private final List<Identifier> columnNameList;

    /**
     * The converter sets exactly one of rowList and select.
     */
    private final List<RowExpression> rowList;

    private final QueryExpression select;

    /**
     * This is null when there is no ON DUPLICATE KEY UPDATE; each pair is column = value, in
     * written order.
     */
    private final List<Pair<Identifier, Expression>> duplicateUpdate;

    public DMLInsertStatement(InsertMode mode, boolean ignore, Identifier table, List<Identifier> columnNameList,
                              List<RowExpression> rowList, QueryExpression select,
                              List<Pair<Identifier, Expression>> duplicateUpdate) {
        this.mode = mode;
        this.ignore = ignore;
        this.table = table;
        this.columnNameList = columnNameList;
        this.rowList = rowList;
        this.select = select;
        this.duplicateUpdate = duplicateUpdate;
    }

    public InsertMode getMode() {
        return mode;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public Identifier getTable() {
        return table;
    }

    public List<Identifier> getColumnNameList() {
        return columnNameList;
    }

    public List<RowExpression> getRowList() {
        return rowList;
    }

    public QueryExpression getSelect() {
        return select;
    }

    public List<Pair<Identifier, Expression>> getDuplicateUpdate() {
        return duplicateUpdate;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
