package com.alibaba.txc.parser.ast.expression.primary.literal;

import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A quoted string literal. {@link #getString()} is the value with the SQL escapes resolved ('it''s'
 * gives it's); nchars marks the national form N'...'.
 */
public class LiteralString extends Literal {

    private final String string;

    private final boolean nchars;

    public LiteralString(String string, boolean nchars) {
        this.string = string;
        this.nchars = nchars;
    }

    public String getString() {
        return string;
    }

    public boolean isNchars() {
        return nchars;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // This returns the resolved value without quotes or the N prefix, so 'it''s' gives it's,
        // which is not valid SQL text as it stands.
        return string;
    }
}
