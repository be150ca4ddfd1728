/*
 * Declares the double-dispatch contract for the SQL syntax tree, with 19 overloads. They cover
 * identifiers, parameter markers, row expressions, literals, clause fragments (limit, order by,
 * group by, table references) and the DML statements. An implementation gathers its per-node
 * behaviour in one class instead of spreading it over the node types.
 */
package com.alibaba.txc.parser.visitor;

import com.alibaba.txc.parser.ast.expression.misc.DruidExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNull;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.fragment.GroupBy;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.tableref.DruidTableReference;
import com.alibaba.txc.parser.ast.fragment.tableref.TableRefFactor;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.DruidStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLDeleteStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectUnionStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;

/**
 * One visit method per node type; {@link com.alibaba.txc.parser.ast.ASTNode#accept} calls the one
 * for the node's own type.
 */
public interface SQLASTVisitor {

    /**
     * Java picks an overload at compile time from the argument's declared type, so each node
     * passes itself as its own concrete type to reach the matching method.
     */
    void visit(Identifier node);

    void visit(ParamMarker node);

    void visit(RowExpression node);

    void visit(LiteralNull node);

    void visit(LiteralNumber node);

    void visit(LiteralString node);

    void visit(DruidExpression node);

    void visit(Limit node);

    void visit(OrderBy node);

    void visit(GroupBy node);

    void visit(TableReferences node);

    void visit(TableRefFactor node);

    void visit(DruidTableReference node);

    void visit(DMLInsertStatement node);

    void visit(DMLUpdateStatement node);

    void visit(DMLDeleteStatement node);

    void visit(DMLSelectStatement node);

    void visit(DMLSelectUnionStatement node);

    /**
     * These are abstract interface methods, so adding a node type here forces every implementation
     * to add the matching overload.
     */
    void visit(DruidStatement node);

}
