package com.alibaba.txc.parser.ast.expression.primary;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A '?' placeholder. The index is 1-based and counts the markers in the order they stand in the
 * SQL text, as JDBC numbers the parameters of a prepared statement.
 */
public class ParamMarker implements Expression {

    /**
     * The index is 1-based; the converter adds 1 to druid's 0-based index.
     */
    private final int paramIndex;

    public ParamMarker(int paramIndex) {
        this.paramIndex = paramIndex;
    }

    public int getParamIndex() {
        return paramIndex;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // This always prints '?', so the printed SQL keeps a marker to be bound by index.
        return "?";
    }
}
