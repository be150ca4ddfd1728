package com.alibaba.txc.parser.ast.expression.primary.literal;

import com.alibaba.txc.parser.ast.expression.Expression;

/**
 * A constant written in the SQL text.
 */
public abstract class Literal implements Expression {

}
