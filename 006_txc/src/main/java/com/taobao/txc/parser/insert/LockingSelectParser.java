/*
 * Builds SQL text from the statement held by the wrapped SqlStatement. getSelect picks the node to
 * work on: the first element when the statement is a t, otherwise the statement itself as an n.
 * buildSql renders a full SELECT: modifiers, column list, FROM table, WHERE, GROUP BY, join,
 * HAVING, ORDER BY and the lock suffix. buildImageSql(TxcStatement) renders the same tail without
 * the column list. buildImageSql(TxcTable) keeps the column list but swaps the statement's own
 * condition for one built from the rows of a given table. The fetch methods resolve a table and
 * store it as the front or rear image.
 */
package com.taobao.txc.parser.insert;

import com.a.a.a.a.a.c_2;
import com.a.a.a.a.b.b_2;
import com.a.a.a.a.c.a_2;
import com.a.a.a.a.c.c.n;
import com.a.a.a.a.c.c.r;
import com.a.a.a.a.c.c.t;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.parser.sqlimage.api.ImageSqlParser;
import com.taobao.txc.parser.struct.TableMeta;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.SQLException;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

/**
 * Each clause helper starts from appendIndent() and returns its own string, which the caller
 * concatenates. Nodes inside a clause are handed this parser through their a(this) method.
 */
public class LockingSelectParser extends BaseSqlBuilder implements ImageSqlParser {

    private final static LoggerWrap logger = LoggerInit.logger;

    public LockingSelectParser(SqlStatement sqlStatement) {
        super(sqlStatement);
    }

    /**
     * A t yields the first element of its c() list. Any other statement is cast straight to n, so
     * a statement of another type fails here with a ClassCastException.
     */
    private n getSelect() {
        a_2 stmt = ((SqlStatement) getTableInfo()).getStatement();
        if (stmt instanceof t) {
            return (n) ((t) stmt).c().get(0);
        } else {
            return (n) stmt;
        }
    }

    /**
     * The body is empty, so an n handed to this parser through a(n) adds no text.
     */
    @Override
    public void a(n selectStatement) {
        // visiting a select statement writes nothing
    }

    /**
     * The clauses are appended in this fixed order. Each helper for an absent (null) clause
     * contributes only what appendIndent() returns.
     */
    public String buildSql() throws SQLException {
        n selectStatement = getSelect();
        StringBuilder sb = new StringBuilder();
        sb.append(buildSelectColumns(selectStatement));
        sb.append(buildWhere(selectStatement.g(), null));
        sb.append(appendGroupBy(selectStatement.m()));
        sb.append(appendJoin(selectStatement.n()));
        sb.append(appendHaving(selectStatement.h()));
        sb.append(appendOrderBy(selectStatement.i()));
        sb.append(appendLockClause(selectStatement));

        if (logger.isDebugEnabled2()) {
            logger.debug(sb.toString());
        }

        return sb.toString();
    }

    /**
     * Same clause sequence as buildSql, but the SELECT column list is left out, so the result
     * starts at the WHERE part. Unlike buildSql, the result is not logged.
     */
    @Override
    public String buildImageSql(TxcStatement txcStatement) {
        n selectStatement = getSelect();
        StringBuilder sb = new StringBuilder();
        sb.append(buildWhere(selectStatement.g(), null));
        sb.append(appendGroupBy(selectStatement.m()));
        sb.append(appendJoin(selectStatement.n()));
        sb.append(appendHaving(selectStatement.h()));
        sb.append(appendOrderBy(selectStatement.i()));
        sb.append(appendLockClause(selectStatement));

        return sb.toString();
    }


    /**
     * The freshly resolved table is stored as the front image and then read back through the
     * getter.
     */
    @Override
    public TxcTable fetchTableImage(TxcStatement txcStatement) throws SQLException {
        TxcTable txcTable = resolveTable();
        this.setFrontImage(txcTable);
        return this.getFrontImage();
    }

    /**
     * Mirrors fetchTableImage but stores the resolved table as the rear image.
     */
    @Override
    public TxcTable fetchPkTable(TxcStatement txcStatement) throws SQLException {
        TxcTable txcTable = resolveTable();
        this.setRearImage(txcTable);
        return this.getRearImage();
    }

    @Override
    public String getTableName() throws SQLException {
        return buildSql();
    }

    /**
     * Maps opt.h to a suffix: FOR_UPDATE gives " FOR UPDATE", LOCK_IN_SHARE_MODE gives " LOCK IN
     * SHARE MODE", and UNDEF adds nothing. Any other value throws IllegalArgumentException.
     */
    String appendLockClause(n selectStatement) {
        StringBuilder sb = appendIndent();
        r opt = selectStatement.l();
        switch (opt.h) {
            case LOCK_IN_SHARE_MODE:
                sb.append(" LOCK IN SHARE MODE");
                break;
            case FOR_UPDATE:
                sb.append(" FOR UPDATE");
                break;
            case UNDEF:
                break;
            default:
                throw new IllegalArgumentException("unknown option for SELECT: " + opt);
        }

        return sb.toString();

    }


    /**
     * A null ORDER BY leaves only the indent. Otherwise a space is written before the node renders
     * itself. appendJoin and appendGroupBy follow the same pattern.
     */
    String appendOrderBy(b_2 orderBy) {
        StringBuilder sb = appendIndent();
        if (orderBy != null) {
            sb.append(' ');
            orderBy.a(this);
        }
        return sb.toString();
    }


    String appendJoin(com.a.a.a.a.b.d join) {
        StringBuilder sb = appendIndent();
        if (join != null) {
            sb.append(' ');
            join.a(this);
        }

        return sb.toString();
    }

    /**
     * Unlike the neighbouring helpers, this one writes the HAVING keyword itself before the node
     * renders.
     */
    String appendHaving(c_2 having) {
        StringBuilder sb = appendIndent();
        if (having != null) {
            sb.append(" HAVING ");
            having.a(this);
        }
        return sb.toString();
    }


    String appendGroupBy(com.a.a.a.a.b.a_2 groupBy) {
        StringBuilder sb = appendIndent();
        if (groupBy != null) {
            sb.append(' ');
            groupBy.a(this);
        }
        return sb.toString();

    }


    /**
     * Writes "SELECT " and then each modifier that is set, in a fixed order, each followed by a
     * space. For example, opt.a DISTINCT with opt.b true gives "SELECT DISTINCT HIGH_PRIORITY ".
     * Then come the select items and, when present, the FROM clause.
     */
    String buildSelectColumns(n selectStatement) throws SQLException {
        StringBuilder sb = appendIndent();
        sb.append("SELECT ");

        // Each of the three enum switches throws IllegalArgumentException for a value it does not
        // list. ALL and UNDEF write nothing.
        r opt = selectStatement.l();
        switch (opt.a) {
            case ALL:
                break;
            case DISTINCT:
                sb.append("DISTINCT ");
                break;
            case DISTINCTROW:
                sb.append("DISTINCTROW ");
                break;
            default:
                throw new IllegalArgumentException("unknown option for SELECT: " + opt);

        }

        if (opt.b) {
            sb.append("HIGH_PRIORITY ");
        }

        if (opt.c) {
            sb.append("STRAIGHT_JOIN ");
        }

        switch (opt.d) {
            case SQL_BIG_RESULT:
                sb.append("SQL_BIG_RESULT ");
                break;
            case SQL_SMALL_RESULT:
                sb.append("SQL_SMALL_RESULT ");
                break;
            case UNDEF:
                break;
            default:
                throw new IllegalArgumentException("unknown option for SELECT: " + opt);
        }

        if (opt.e) {
            sb.append("SQL_BUFFER_RESULT ");
        }

        switch (opt.f) {
            case SQL_CACHE:
                sb.append("SQL_CACHE ");
                break;
            case SQL_NO_CACHE:
                sb.append("SQL_NO_CACHE ");
                break;
            case UNDEF:
                break;
            default:
                throw new IllegalArgumentException("unknown option for SELECT: " + opt);
        }

        if (opt.g) {
            sb.append("SQL_CALC_FOUND_ROWS ");
        }

        // The flag skips the ", " separator before the first item only. With items x and y, the
        // separator is written once, between them.
        boolean flag = true;
        for (com.a.a.a.c.b p : selectStatement.e()) {
            if (flag) {
                flag = false;
            } else {
                sb.append(", ");
            }
            // An item of type n is wrapped in parentheses around its own rendering.
            if (p.a() instanceof n) {
                sb.append("(");
            }
            ((c_2) p.a()).a(this);
            if (p.a() instanceof n) {
                sb.append(")");
            }

            // A non-null p.b() is appended as " AS " plus the alias; a null one adds nothing.
            String alias = (String) p.b();
            if (alias != null) {
                sb.append(" AS ").append(alias);
            }
        }

        // The FROM target is the table name reported by getTableInfo(), not text taken from the
        // f() node. It is written only when f() is non-null.
        if (selectStatement.f() != null) {
            sb.append(" FROM ");
            sb.append(getTableInfo().getTableName());
        }

        return sb.toString();

    }


    /**
     * The two branches handle four cases. With no where node and an extra of "id=1", the result is
     * " WHERE id=1". With both present, the where node follows " WHERE " and is then joined by "
     * AND id=1". A null or empty extra is treated the same as no extra. Every caller in this class
     * passes null.
     */
    String buildWhere(c_2 where, String extraCondition) {
        StringBuilder sb = appendIndent();

        if (where != null) {
            sb.append(" WHERE ");
            where.a(this);
            if (extraCondition != null && !extraCondition.isEmpty()) {
                sb.append(" AND ");
                sb.append(extraCondition);
            }
        } else {
            if (extraCondition != null && !extraCondition.isEmpty()) {
                sb.append(" WHERE ");
                sb.append(extraCondition);
            }
        }

        return sb.toString();
    }

    @Override
    @SneakyThrows
    public String buildImageSql(TxcTable table) {

        // Three preconditions are checked in order: a table, table metadata, and a non-empty
        // primary-key name. Each failure throws before any SQL is built.
        if (table == null) {
            throw new SQLException("table is not exit");
        }

        TableMeta tableMeta = this.getTableMeta();
        if (tableMeta == null) {
            throw new SQLException("tableMeta is null");
        }
        if (StringUtils.isEmpty(tableMeta.getPkName())) {
            throw new SQLException("pkName is null");
        }

        n selectStatement = getSelect();

        StringBuilder sb = new StringBuilder();
        sb.append(buildSelectColumns(selectStatement));
        // A table with rows gets a condition built from those rows by buildWhereClause.
        if (table.getRowCount() != 0) {
            sb.append(buildWhereClause(table));
        }
        else {
            sb.append(" WHERE 1=0");// empty image: a condition that matches no rows
        }

        String result = sb.toString();

        // The built statement is logged at info level together with the current transaction xid.
        logger.info(String.format("[xid:%d] [%s]", TxcContext.getCurrentXid(), result));
        return result;
    }

}
