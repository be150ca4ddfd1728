package com.alibaba.txc.parser.ast.stmt;

import com.alibaba.txc.parser.recognizer.mysql.syntax.MySQLOutputASTVisitor;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A statement other than INSERT / UPDATE / DELETE / SELECT (SET, REPLACE, DDL, ...), kept as druid's
 * MySQL parser built it: it is only executed, and printed back by druid's MySQL output.
 */
public class DruidStatement implements SQLStatement {

    /**
     * The type is fully qualified because this parser's own SQLStatement interface has the same
     * simple name.
     */
    private final com.alibaba.druid.sql.ast.SQLStatement statement;

    public DruidStatement(com.alibaba.druid.sql.ast.SQLStatement statement) {
        this.statement = statement;
    }

    public com.alibaba.druid.sql.ast.SQLStatement getStatement() {
        return statement;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // toString gives the MySQL text druid prints for the statement.
        return MySQLOutputASTVisitor.toSql(this);
    }
}
