package com.alibaba.txc.parser.recognizer.mysql.syntax;

import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLNCharExpr;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;

/**
 * druid's MySQL output on one line, for the parts of a statement kept as druid parsed them. String
 * literals are written with MySQL escaping (druid writes a backslash as it is, which MySQL would
 * read as an escape).
 */
class DruidMySQLPrinter extends MySqlOutputVisitor {

    DruidMySQLPrinter(StringBuilder appender) {
        super(appender);
        setPrettyFormat(false);
    }

    @Override
    public boolean visit(SQLCharExpr x) {
        return visit(x, false);
    }

    @Override
    public boolean visit(SQLCharExpr x, boolean parameterized) {
        // charset-introduced forms (_utf8'..') are druid subclasses and keep druid's own writing
        if (x.getClass() != SQLCharExpr.class || x.getText() == null) {
            return super.visit(x, parameterized);
        }
        print(MySQLOutputASTVisitor.quoteString(x.getText()));
        return false;
    }

    @Override
    public boolean visit(SQLNCharExpr x) {
        if (x.getText() == null) {
            return super.visit(x);
        }
        print('N');
        print(MySQLOutputASTVisitor.quoteString(x.getText()));
        return false;
    }
}
