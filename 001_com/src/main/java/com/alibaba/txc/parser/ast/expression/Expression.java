package com.alibaba.txc.parser.ast.expression;

import com.alibaba.txc.parser.ast.ASTNode;

/**
 * An expression of a statement: identifiers, literals, parameter markers, rows, sub-queries and
 * the composite expressions built from them.
 */
public interface Expression extends ASTNode {

}
