package com.alibaba.txc.parser.ast.expression.misc;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.recognizer.mysql.syntax.MySQLOutputASTVisitor;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A composite expression (operators, functions, IN, BETWEEN, CASE, sub-queries, ...) that is kept
 * as druid's MySQL parser built it. Nothing reads inside it; it is printed back by druid's MySQL
 * output, with its '?' markers in their original order.
 */
public class DruidExpression implements Expression {

    /**
     * This is druid's node; this tree never looks inside it, so any '?' markers within it are
     * never converted to ParamMarker.
     */
    private final SQLExpr expr;

    public DruidExpression(SQLExpr expr) {
        this.expr = expr;
    }

    public SQLExpr getExpr() {
        return expr;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // toString gives the MySQL text of the druid expression, not a debug form.
        return MySQLOutputASTVisitor.toSql(this);
    }
}
