package com.alibaba.txc.parser.ast.stmt.dml;

import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.recognizer.mysql.syntax.MySQLOutputASTVisitor;

/**
 * INSERT, UPDATE, DELETE and SELECT. toString() prints the statement back as MySQL.
 */
public abstract class DMLStatement implements SQLStatement {

    @Override
    public String toString() {
        // toString prints through MySQLOutputASTVisitor, giving MySQL text rather than a debug
        // form.
        return MySQLOutputASTVisitor.toSql(this);
    }
}
