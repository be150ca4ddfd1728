package com.alibaba.txc.parser.ast.expression.primary.literal;

import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A numeric literal. Whole numbers are the narrowest of Integer, Long and BigInteger that holds
 * them (so 0 equals Integer 0); numbers with a point or an exponent are BigDecimal.
 */
public class LiteralNumber extends Literal {

    private final Number number;

    public LiteralNumber(Number number) {
        // The value is rejected at construction, so toString and getNumber never need a null
        // check.
        if (number == null) {
            throw new IllegalArgumentException("number is null");
        }
        this.number = number;
    }

    public Number getNumber() {
        return number;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // This uses Number's own toString; a BigDecimal may print in exponent form, e.g. 1E+3.
        return number.toString();
    }
}
