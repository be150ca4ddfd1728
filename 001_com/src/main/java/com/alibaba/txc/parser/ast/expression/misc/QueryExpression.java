package com.alibaba.txc.parser.ast.expression.misc;

import com.alibaba.txc.parser.ast.expression.Expression;

/**
 * A query that gives rows: a SELECT or a UNION of SELECTs, e.g. the source of INSERT ... SELECT.
 */
public interface QueryExpression extends Expression {

}
