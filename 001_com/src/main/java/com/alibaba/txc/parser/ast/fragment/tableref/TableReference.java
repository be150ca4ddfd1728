package com.alibaba.txc.parser.ast.fragment.tableref;

import com.alibaba.txc.parser.ast.ASTNode;

/**
 * One item of a FROM list (or of the table list of UPDATE / DELETE).
 */
public interface TableReference extends ASTNode {

    /**
     * Whether this is one plain table, not a join or a derived table.
     */
    boolean isSingleTable();

}
