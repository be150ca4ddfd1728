package com.alibaba.txc.parser.ast.stmt;

import com.alibaba.txc.parser.ast.ASTNode;

/**
 * A whole parsed statement.
 */
public interface SQLStatement extends ASTNode {

}
