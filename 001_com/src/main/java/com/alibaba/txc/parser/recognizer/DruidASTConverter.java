/*
 * Converts a statement tree from druid's MySQL parser into this package's AST, top-down.
 * convertStatement picks INSERT, UPDATE or DELETE by type, and SELECT only when its query becomes
 * a DMLSelectStatement or DMLSelectUnionStatement; every other statement is wrapped whole in
 * DruidStatement. The clause helpers share convertExpr, convertIdentifier, convertTableRefs,
 * convertOrderBy and convertLimit, which give names, literals, markers and lists their own nodes
 * and wrap the rest. Where a name is required but something else is found, SQLSyntaxErrorException
 * is thrown instead of wrapping. The class holds no state.
 */
package com.alibaba.txc.parser.recognizer;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.SQLSetQuantifier;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionOperator;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.dialect.mysql.ast.expr.MySqlOrderingExpr;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlDeleteStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlInsertStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlUpdateStatement;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.misc.DruidExpression;
import com.alibaba.txc.parser.ast.expression.misc.DruidQueryExpression;
import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNull;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.fragment.GroupBy;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.SortOrder;
import com.alibaba.txc.parser.ast.fragment.tableref.DruidTableReference;
import com.alibaba.txc.parser.ast.fragment.tableref.TableRefFactor;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReference;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.DruidStatement;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLDeleteStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectUnionStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;
import com.a.a.a.c.Pair;

import java.math.BigDecimal;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the tree of druid's MySQL parser into this parser's nodes. Names, literals, '?' markers,
 * rows, table lists and the clauses of INSERT / UPDATE / DELETE / SELECT become their own nodes;
 * composite expressions, joins and derived tables stay druid's and are printed by druid.
 */
final class DruidASTConverter {

    private DruidASTConverter() {
    }

    static SQLStatement convertStatement(com.alibaba.druid.sql.ast.SQLStatement stmt) throws SQLSyntaxErrorException {
        if (stmt instanceof MySqlInsertStatement) {
            return convertInsert((MySqlInsertStatement) stmt);
        }
        if (stmt instanceof MySqlUpdateStatement) {
            return convertUpdate((MySqlUpdateStatement) stmt);
        }
        if (stmt instanceof MySqlDeleteStatement) {
            return convertDelete((MySqlDeleteStatement) stmt);
        }
        if (stmt instanceof SQLSelectStatement) {
            // A SELECT whose query stays a DruidQueryExpression is not a SQLStatement, so the
            // check below fails and the whole statement is wrapped instead.
            QueryExpression query = convertSelect(((SQLSelectStatement) stmt).getSelect());
            if (query instanceof SQLStatement) {
                return (SQLStatement) query;
            }
        }
        return new DruidStatement(stmt);
    }

    private static DMLInsertStatement convertInsert(MySqlInsertStatement stmt) throws SQLSyntaxErrorException {
        // Only one mode is kept: LOW_PRIORITY wins over DELAYED, which wins over HIGH_PRIORITY, if
        // more than one is flagged.
        DMLInsertStatement.InsertMode mode = DMLInsertStatement.InsertMode.UNDEF;
        if (stmt.isLowPriority()) {
            mode = DMLInsertStatement.InsertMode.LOW;
        } else if (stmt.isDelayed()) {
            mode = DMLInsertStatement.InsertMode.DELAY;
        } else if (stmt.isHighPriority()) {
            mode = DMLInsertStatement.InsertMode.HIGH;
        }
        // The target must be a plain or qualified name; anything else throws.
        Identifier table = convertIdentifier(stmt.getTableName());

        // Stays null, not empty, when no column list is written.
        List<Identifier> columns = null;
        if (!stmt.getColumns().isEmpty()) {
            columns = new ArrayList<Identifier>(stmt.getColumns().size());
            for (SQLExpr col : stmt.getColumns()) {
                columns.add(convertIdentifier(col));
            }
        }

        List<RowExpression> rows = null;
        QueryExpression select = null;
        // A query source is checked first and the VALUES rows are read only when there is none, so
        // exactly one of rows and select ends up non-null.
        if (stmt.getQuery() != null) {
            select = convertSelect(stmt.getQuery());
        } else {
            rows = new ArrayList<RowExpression>(stmt.getValuesList().size());
            for (SQLInsertStatement.ValuesClause values : stmt.getValuesList()) {
                // Each VALUES tuple becomes one RowExpression; e.g. VALUES (1, ?), (2, ?) gives
                // two rows whose markers have indices 1 and 2.
                rows.add(new RowExpression(convertExprList(values.getValues())));
            }
        }

        List<Pair<Identifier, Expression>> duplicateUpdate = null;
        List<SQLExpr> dup = stmt.getDuplicateKeyUpdate();
        // Null or empty gives null, so a statement without ON DUPLICATE KEY UPDATE keeps a null
        // list.
        if (dup != null && !dup.isEmpty()) {
            duplicateUpdate = new ArrayList<Pair<Identifier, Expression>>(dup.size());
            for (SQLExpr item : dup) {
                // Each item must be an equality col = expr; any other shape cannot be split into a
                // column and a value, so it throws.
                if (!(item instanceof SQLBinaryOpExpr)
                        || ((SQLBinaryOpExpr) item).getOperator() != SQLBinaryOperator.Equality) {
                    throw new SQLSyntaxErrorException("unsupported ON DUPLICATE KEY UPDATE item: " + item);
                }
                SQLBinaryOpExpr assign = (SQLBinaryOpExpr) item;
                // The left side must be a name such as t.c; the right side may be any expression
                // and is converted as elsewhere.
                duplicateUpdate.add(new Pair<Identifier, Expression>(convertIdentifier(assign.getLeft()),
                        convertExpr(assign.getRight())));
            }
        }
        return new DMLInsertStatement(mode, stmt.isIgnore(), table, columns, rows, select, duplicateUpdate);
    }

    private static DMLUpdateStatement convertUpdate(MySqlUpdateStatement stmt) throws SQLSyntaxErrorException {
        // Assignments keep SET order; a column written as t.c keeps its table qualifier as the
        // identifier's parent.
        List<Pair<Identifier, Expression>> values = new ArrayList<Pair<Identifier, Expression>>();
        for (SQLUpdateSetItem item : stmt.getItems()) {
            values.add(new Pair<Identifier, Expression>(convertIdentifier(item.getColumn()),
                    convertExpr(item.getValue())));
        }
        // The table source is flattened by convertTableRefs, and an absent WHERE, ORDER BY or
        // LIMIT comes back as null from the helpers.
        return new DMLUpdateStatement(stmt.isLowPriority(), stmt.isIgnore(), convertTableRefs(stmt.getTableSource()),
                values, convertExpr(stmt.getWhere()), convertOrderBy(stmt.getOrderBy()), convertLimit(stmt.getLimit()));
    }

    private static DMLDeleteStatement convertDelete(MySqlDeleteStatement stmt) throws SQLSyntaxErrorException {
        // The deletion targets come from the primary table source, which must be one name or a
        // comma list of names.
        List<Identifier> tableNames = new ArrayList<Identifier>();
        collectTableNames(stmt.getTableSource(), tableNames);
        TableReferences tableRefs = null;
        // FROM is read before USING; when neither is present, tableRefs stays null.
        if (stmt.getFrom() != null) {
            tableRefs = convertTableRefs(stmt.getFrom());
        } else if (stmt.getUsing() != null) {
            tableRefs = convertTableRefs(stmt.getUsing());
        }
        return new DMLDeleteStatement(stmt.isLowPriority(), stmt.isQuick(), stmt.isIgnore(), tableNames, tableRefs,
                convertExpr(stmt.getWhere()), convertOrderBy(stmt.getOrderBy()), convertLimit(stmt.getLimit()));
    }

    /**
     * The tables rows are deleted from: one name, or a comma list of names.
     */
    private static void collectTableNames(SQLTableSource source, List<Identifier> names)
            throws SQLSyntaxErrorException {
        // A single table source contributes its name, e.g. db.t gives the identifier t with parent
        // db.
        if (source instanceof SQLExprTableSource) {
            names.add(convertIdentifier(((SQLExprTableSource) source).getExpr()));
        } else if (source instanceof SQLJoinTableSource
                && ((SQLJoinTableSource) source).getJoinType() == SQLJoinTableSource.JoinType.COMMA) {
            // A comma list such as t1, t2 arrives as nested comma joins; the left side is walked
            // first so names keep written order.
            collectTableNames(((SQLJoinTableSource) source).getLeft(), names);
            collectTableNames(((SQLJoinTableSource) source).getRight(), names);
        } else {
            // Any other join type or a derived table cannot name a deletion target, so it throws.
            throw new SQLSyntaxErrorException("unsupported DELETE target: " + source);
        }
    }

    /**
     * A SELECT or a UNION of SELECTs; anything else (WITH, INTERSECT, ...) stays druid's.
     */
    private static QueryExpression convertSelect(SQLSelect select) throws SQLSyntaxErrorException {
        SQLSelectQuery query = select.getQuery();
        // Only a bare query is converted here; a WITH clause, or an ORDER BY or LIMIT held at this
        // outer level, sends the whole select to the fallback below.
        if (select.getWithSubQuery() == null && select.getOrderBy() == null && select.getLimit() == null) {
            if (query instanceof MySqlSelectQueryBlock) {
                return convertQueryBlock((MySqlSelectQueryBlock) query);
            }
            if (query instanceof SQLUnionQuery) {
                SQLUnionQuery union = (SQLUnionQuery) query;
                List<DMLSelectStatement> selects = new ArrayList<DMLSelectStatement>();
                List<Boolean> unionAll = new ArrayList<Boolean>();
                // If any union part cannot be flattened, the partly filled lists are dropped and
                // the fallback below wraps the query.
                if (flattenUnion(union, selects, unionAll)) {
                    return new DMLSelectUnionStatement(selects, unionAll, convertOrderBy(union.getOrderBy()),
                            convertLimit(union.getLimit()));
                }
            }
        }
        // The fallback keeps druid's tree whole, wrapped as a query expression.
        return new DruidQueryExpression(new SQLQueryExpr(select));
    }

    private static boolean flattenUnion(SQLUnionQuery union, List<DMLSelectStatement> selects, List<Boolean> unionAll)
            throws SQLSyntaxErrorException {
        // Only UNION, UNION ALL and UNION DISTINCT are flattened; another operator such as
        // INTERSECT makes the caller fall back.
        SQLUnionOperator operator = union.getOperator();
        if (operator != SQLUnionOperator.UNION && operator != SQLUnionOperator.UNION_ALL
                && operator != SQLUnionOperator.DISTINCT) {
            return false;
        }
        boolean isFst = true;
        for (SQLSelectQuery relation : union.getRelations()) {
            if (isFst) {
                isFst = false;
            } else {
                // A flag is added before each relation after the first, and nested unions add
                // their own, so the flags always number one fewer than the selects; e.g. a UNION
                // ALL b UNION ALL c gives [true, true].
                unionAll.add(operator == SQLUnionOperator.UNION_ALL);
            }
            if (relation instanceof MySqlSelectQueryBlock) {
                selects.add(convertQueryBlock((MySqlSelectQueryBlock) relation));
            } else if (relation instanceof SQLUnionQuery && ((SQLUnionQuery) relation).getOrderBy() == null
                    && ((SQLUnionQuery) relation).getLimit() == null) {
                // A nested union without its own ORDER BY or LIMIT is merged into the same lists,
                // so (a UNION b) UNION ALL c gives three selects with flags [false, true].
                if (!flattenUnion((SQLUnionQuery) relation, selects, unionAll)) {
                    return false;
                }
            } else {
                // A relation that is neither a plain block nor a mergeable union stops the
                // flattening.
                return false;
            }
        }
        return true;
    }

    private static DMLSelectStatement convertQueryBlock(MySqlSelectQueryBlock block) throws SQLSyntaxErrorException {
        DMLSelectStatement.SelectOption option = new DMLSelectStatement.SelectOption();
        // UNIQUE is treated as DISTINCT; any other quantifier, including none, is ALL.
        switch (block.getDistionOption()) {
            case SQLSetQuantifier.DISTINCT:
            case SQLSetQuantifier.UNIQUE:
                option.resultDup = DMLSelectStatement.SelectDuplicationStrategy.DISTINCT;
                break;
            case SQLSetQuantifier.DISTINCTROW:
                option.resultDup = DMLSelectStatement.SelectDuplicationStrategy.DISTINCTROW;
                break;
            default:
                option.resultDup = DMLSelectStatement.SelectDuplicationStrategy.ALL;
        }
        option.highPriority = block.isHignPriority();
        option.straightJoin = block.isStraightJoin();
        // SQL_BIG_RESULT is checked first, so it wins if both flags are set; with neither the
        // option stays UNDEF.
        if (block.isBigResult()) {
            option.resultSize = DMLSelectStatement.SmallOrBigResult.SQL_BIG_RESULT;
        } else if (block.isSmallResult()) {
            option.resultSize = DMLSelectStatement.SmallOrBigResult.SQL_SMALL_RESULT;
        }
        option.sqlBufferResult = block.isBufferResult();
        // The cache flag has three states: null means neither SQL_CACHE nor SQL_NO_CACHE was
        // written, leaving UNDEF.
        Boolean cache = block.getCache();
        if (cache != null) {
            option.queryCache = cache ? DMLSelectStatement.QueryCacheStrategy.SQL_CACHE
                    : DMLSelectStatement.QueryCacheStrategy.SQL_NO_CACHE;
        }
        option.sqlCalcFoundRows = block.isCalcFoundRows();
        // FOR UPDATE is checked before LOCK IN SHARE MODE, and the lock mode is stored with the
        // other options.
        if (block.isForUpdate()) {
            option.lockMode = DMLSelectStatement.LockMode.FOR_UPDATE;
        } else if (block.isLockInShareMode()) {
            option.lockMode = DMLSelectStatement.LockMode.LOCK_IN_SHARE_MODE;
        }

        List<Pair<Expression, String>> selectExprList = new ArrayList<Pair<Expression, String>>();
        for (SQLSelectItem item : block.getSelectList()) {
            // Each select item keeps its alias as written, null when none; a bare * becomes the
            // identifier "*".
            selectExprList.add(new Pair<Expression, String>(convertExpr(item.getExpr()), item.getAlias()));
        }
        // No FROM gives null, not an empty table list.
        TableReferences tables = block.getFrom() == null ? null : convertTableRefs(block.getFrom());

        GroupBy group = null;
        Expression having = null;
        SQLSelectGroupByClause groupBy = block.getGroupBy();
        if (groupBy != null) {
            // A GROUP BY clause with no items gives no GroupBy, but its HAVING is still read,
            // since HAVING is taken from the group-by clause.
            if (!groupBy.getItems().isEmpty()) {
                List<Pair<Expression, SortOrder>> items = new ArrayList<Pair<Expression, SortOrder>>();
                for (SQLExpr item : groupBy.getItems()) {
                    // An item written with ASC or DESC arrives wrapped in an ordering expression;
                    // a plain item defaults to ASC.
                    if (item instanceof MySqlOrderingExpr) {
                        MySqlOrderingExpr ordering = (MySqlOrderingExpr) item;
                        items.add(new Pair<Expression, SortOrder>(convertExpr(ordering.getExpr()),
                                convertSortOrder(ordering.getType())));
                    } else {
                        items.add(new Pair<Expression, SortOrder>(convertExpr(item), SortOrder.ASC));
                    }
                }
                group = new GroupBy(items, groupBy.isWithRollUp());
            }
            having = convertExpr(groupBy.getHaving());
        }
        return new DMLSelectStatement(option, selectExprList, tables, convertExpr(block.getWhere()), group, having,
                convertOrderBy(block.getOrderBy()), convertLimit(block.getLimit()));
    }

    private static TableReferences convertTableRefs(SQLTableSource source) throws SQLSyntaxErrorException {
        List<TableReference> list = new ArrayList<TableReference>();
        // e.g. t1 AS a, t2 JOIN t3 ON ... gives a TableRefFactor for t1 and one
        // DruidTableReference for the join.
        addTableRefs(source, list);
        return new TableReferences(list);
    }

    private static void addTableRefs(SQLTableSource source, List<TableReference> list) throws SQLSyntaxErrorException {
        // Only a comma join with no condition is split, left side first so items keep written
        // order.
        if (source instanceof SQLJoinTableSource
                && ((SQLJoinTableSource) source).getJoinType() == SQLJoinTableSource.JoinType.COMMA
                && ((SQLJoinTableSource) source).getCondition() == null) {
            addTableRefs(((SQLJoinTableSource) source).getLeft(), list);
            addTableRefs(((SQLJoinTableSource) source).getRight(), list);
        } else if (source instanceof SQLExprTableSource && isName(((SQLExprTableSource) source).getExpr())) {
            // Only a plain or qualified name becomes a TableRefFactor, keeping the alias as
            // written, null when none.
            list.add(new TableRefFactor(convertIdentifier(((SQLExprTableSource) source).getExpr()), source.getAlias()));
        } else {
            // Joins, derived tables and other sources stay whole and are printed by druid.
            list.add(new DruidTableReference(source));
        }
    }

    private static OrderBy convertOrderBy(SQLOrderBy orderBy) throws SQLSyntaxErrorException {
        // A missing clause or one with no items gives null, never an empty OrderBy.
        if (orderBy == null || orderBy.getItems().isEmpty()) {
            return null;
        }
        List<Pair<Expression, SortOrder>> items = new ArrayList<Pair<Expression, SortOrder>>();
        for (SQLSelectOrderByItem item : orderBy.getItems()) {
            items.add(new Pair<Expression, SortOrder>(convertExpr(item.getExpr()), convertSortOrder(item.getType())));
        }
        return new OrderBy(items);
    }

    private static SortOrder convertSortOrder(SQLOrderingSpecification type) {
        // Anything but DESC, including no direction, is ASC.
        return type == SQLOrderingSpecification.DESC ? SortOrder.DESC : SortOrder.ASC;
    }

    private static Limit convertLimit(SQLLimit limit) throws SQLSyntaxErrorException {
        // Without a row count there is no usable LIMIT, so null is returned; a missing offset
        // converts to null.
        if (limit == null || limit.getRowCount() == null) {
            return null;
        }
        // e.g. LIMIT ?, ? gives offset marker 1 and size marker 2, so Limit.isOffsetAfterSize is
        // false; LIMIT ? OFFSET ? gives size 1, offset 2 and true.
        return new Limit(convertExpr(limit.getOffset()), convertExpr(limit.getRowCount()));
    }

    private static boolean isName(SQLExpr expr) {
        if (expr instanceof SQLIdentifierExpr) {
            return true;
        }
        if (expr instanceof SQLPropertyExpr) {
            SQLExpr owner = ((SQLPropertyExpr) expr).getOwner();
            // A property chain is a name only if every owner down the chain is an identifier or
            // property; e.g. db.t.c is a name, f(x).c is not.
            return owner == null || isName(owner);
        }
        return false;
    }

    /**
     * name, tb.name or db.tb.name; a bare * is the identifier "*".
     */
    private static Identifier convertIdentifier(SQLExpr expr) throws SQLSyntaxErrorException {
        if (expr instanceof SQLIdentifierExpr) {
            return new Identifier(null, ((SQLIdentifierExpr) expr).getName());
        }
        if (expr instanceof SQLPropertyExpr) {
            SQLPropertyExpr property = (SQLPropertyExpr) expr;
            // Recursion builds the parent chain from the outermost owner inward; an owner that is
            // not a name throws.
            Identifier parent = property.getOwner() == null ? null : convertIdentifier(property.getOwner());
            return new Identifier(parent, property.getName());
        }
        // Only an unqualified * is taken; a qualified one such as t.* reaches the throw below.
        if (expr instanceof SQLAllColumnExpr && ((SQLAllColumnExpr) expr).getOwner() == null) {
            return new Identifier(null, "*");
        }
        // Callers that need a name, such as table and column positions, get an error rather than a
        // wrapped node.
        throw new SQLSyntaxErrorException("a name is expected: " + expr);
    }

    private static List<Expression> convertExprList(List<SQLExpr> exprs) throws SQLSyntaxErrorException {
        // Keeps the order of the input list; an empty list gives an empty list.
        List<Expression> list = new ArrayList<Expression>(exprs.size());
        for (SQLExpr expr : exprs) {
            list.add(convertExpr(expr));
        }
        return list;
    }

    /**
     * Null gives null. druid numbers its '?' markers from 0 in text order; the marker keeps that
     * order from 1, as JDBC does.
     */
    static Expression convertExpr(SQLExpr expr) throws SQLSyntaxErrorException {
        if (expr == null) {
            return null;
        }
        // Other variable references such as @v are not '?' and fall through to a wrapped druid
        // expression.
        if (expr instanceof SQLVariantRefExpr && "?".equals(((SQLVariantRefExpr) expr).getName())) {
            return new ParamMarker(((SQLVariantRefExpr) expr).getIndex() + 1);
        }
        // Names are checked before literals; a qualified * such as t.* is not taken here and ends
        // up wrapped.
        if (isName(expr) || expr instanceof SQLAllColumnExpr && ((SQLAllColumnExpr) expr).getOwner() == null) {
            return convertIdentifier(expr);
        }
        if (expr instanceof SQLNullExpr) {
            return new LiteralNull();
        }
        if (expr instanceof SQLIntegerExpr) {
            // The whole-number value is kept as druid gives it.
            return new LiteralNumber(((SQLIntegerExpr) expr).getNumber());
        }
        if (expr instanceof SQLNumberExpr) {
            SQLNumberExpr number = (SQLNumberExpr) expr;
            // Decimal literals become BigDecimal from their original text when it is kept, so e.g.
            // 1.50 keeps its scale of 2; otherwise the Number is converted through its string
            // form.
            if (number.getLiteral() != null) {
                return new LiteralNumber(new BigDecimal(number.getLiteral()));
            }
            Number value = number.getNumber();
            return new LiteralNumber(value instanceof BigDecimal ? value : new BigDecimal(value.toString()));
        }
        // An exact class check, not instanceof, so subclasses of the character literal class are
        // not taken here and go on to the checks below.
        if (expr.getClass() == SQLCharExpr.class) {
            return new LiteralString(((SQLCharExpr) expr).getText(), false);
        }
        if (expr instanceof SQLNCharExpr) {
            return new LiteralString(((SQLNCharExpr) expr).getText(), true);
        }
        // A parenthesized list such as (1, ?) becomes a RowExpression whose items are converted
        // one by one.
        if (expr instanceof SQLListExpr) {
            return new RowExpression(convertExprList(((SQLListExpr) expr).getItems()));
        }
        // Every other expression, such as an operator, function or sub-query, stays druid's node
        // and is printed by druid.
        return new DruidExpression(expr);
    }
}
