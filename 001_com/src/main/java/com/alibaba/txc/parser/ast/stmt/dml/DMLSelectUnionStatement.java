/*
 * Models a chain of SELECTs joined by UNION, with the ORDER BY and LIMIT that apply to the
 * combined result; as a QueryExpression it can also be the source of an INSERT.
 */
package com.alibaba.txc.parser.ast.stmt.dml;

import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * select UNION [ALL | DISTINCT] select ... [ORDER BY ...] [LIMIT ...]. unionAll.get(i) tells
 * whether the union between select i and select i + 1 is UNION ALL.
 */
public class DMLSelectUnionStatement extends DMLStatement implements QueryExpression {

    /**
     * Flattened in written order; each member is a plain query block.
     */
    private final List<DMLSelectStatement> selectStmtList;

    /**
     * Has one entry fewer than selectStmtList: for selects a, b, c the list [false, true] means a
     * UNION b UNION ALL c.
     */
    private final List<Boolean> unionAll;

    private final OrderBy orderBy;

    private final Limit limit;

    public DMLSelectUnionStatement(List<DMLSelectStatement> selectStmtList, List<Boolean> unionAll,
                                   OrderBy orderBy, Limit limit) {
        this.selectStmtList = selectStmtList;
        this.unionAll = unionAll;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public List<DMLSelectStatement> getSelectStmtList() {
        return selectStmtList;
    }

    public List<Boolean> getUnionAll() {
        return unionAll;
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
