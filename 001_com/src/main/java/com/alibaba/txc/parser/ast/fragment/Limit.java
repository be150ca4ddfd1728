package com.alibaba.txc.parser.ast.fragment;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * LIMIT [offset,] size, or LIMIT size OFFSET offset. Each part is a number literal or a '?'
 * marker; offset is null when not given.
 */
public class Limit implements ASTNode {

    /**
     * The offset is null when only a size is written, e.g. LIMIT 10.
     */
    private final Expression offset;

    private final Expression size;

    public Limit(Expression offset, Expression size) {
        this.offset = offset;
        this.size = size;
    }

    public Expression getOffset() {
        return offset;
    }

    public Expression getSize() {
        return size;
    }

    /**
     * Whether the statement wrote the size before the offset (LIMIT ? OFFSET ?), which matters
     * only for markers: printing them in the other order would swap the bound values.
     */
    public boolean isOffsetAfterSize() {
        // This is false whenever either part is a literal or the offset is missing. LIMIT ? OFFSET
        // ? gives offset index 2 and size index 1, so true; LIMIT ?, ? gives false.
        return offset instanceof ParamMarker && size instanceof ParamMarker
                && ((ParamMarker) offset).getParamIndex() > ((ParamMarker) size).getParamIndex();
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
