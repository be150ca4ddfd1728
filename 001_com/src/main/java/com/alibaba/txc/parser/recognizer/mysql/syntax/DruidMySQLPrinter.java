package com.alibaba.txc.parser.recognizer.mysql.syntax;

import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLNCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;

/**
 * druid's MySQL output on one line, for the parts of a statement kept as druid parsed them. String
 * literals are written with MySQL escaping (druid writes a backslash as it is, which MySQL would
 * read as an escape). A '?' marker is written by the owning visitor, as its ParamMarker, so a
 * subclass that writes bound values does so inside these parts too.
 */
class DruidMySQLPrinter extends MySqlOutputVisitor {

    /**
     * Receives every '?' so the owner's visit(ParamMarker), or a subclass override, decides what
     * is written.
     */
    private final MySQLOutputASTVisitor owner;

    DruidMySQLPrinter(StringBuilder appender, MySQLOutputASTVisitor owner) {
        super(appender);
        this.owner = owner;
        // The owner writes on one line, so druid's parts must not add line breaks or indentation
        // in the middle of it.
        setPrettyFormat(false);
    }

    @Override
    public boolean visit(SQLVariantRefExpr x) {
        // Other variant references such as @var or @@sys keep druid's own writing.
        if (!"?".equals(x.getName())) {
            return super.visit(x);
        }
        // druid numbers the markers from 0 in text order, as DruidASTConverter does
        owner.visit(new ParamMarker(x.getIndex() + 1));
        return false;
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
        // With this, a\b is written as 'a\\b', which MySQL reads back as a\b.
        print(MySQLOutputASTVisitor.quoteString(x.getText()));
        return false;
    }

    @Override
    public boolean visit(SQLNCharExpr x) {
        // With no text there is nothing to quote, so druid's own writing is kept.
        if (x.getText() == null) {
            return super.visit(x);
        }
        print('N');
        print(MySQLOutputASTVisitor.quoteString(x.getText()));
        return false;
    }
}
