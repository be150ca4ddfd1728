package com.alibaba.txc.parser.ast.expression.misc;

import com.alibaba.druid.sql.ast.expr.SQLQueryExpr;

/**
 * A query that is neither a plain SELECT nor a UNION of them (WITH ..., INTERSECT, ...), kept as
 * druid parsed it and printed by druid in parentheses.
 */
public class DruidQueryExpression extends DruidExpression implements QueryExpression {

    /**
     * Only a druid query wrapper is taken, so this node serves wherever a QueryExpression is
     * expected.
     */
    public DruidQueryExpression(SQLQueryExpr expr) {
        super(expr);
    }
}
