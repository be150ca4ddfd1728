package com.alibaba.txc.parser.ast;

import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A node of a parsed SQL statement. Each node hands itself to the visitor's visit method for its
 * own type, so the visitor decides what is done with it (e.g. printing it back as SQL).
 */
public interface ASTNode {

    /**
     * The node calls the visitor's overload for its own type, so adding a node type means adding a
     * visit method.
     */
    void accept(SQLASTVisitor visitor);

}
