/*
 * Turns the parsed statement back into SELECT text by writing one clause at a time and joining the
 * pieces. getSelectNode unwraps the statement first, and each clause helper reads one part of the
 * n node. Each helper takes a fresh builder from newSqlBuilder before it hands its node to a(this)
 * with this appender. buildStatementSql joins every clause, and buildSqlForStatement joins all of
 * them except the header. The before and after images come straight from base-class state without
 * any query, and field groups are refused with SQLException.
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
import com.taobao.txc.parser.api.TxcConfig;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class SelectSqlAppender extends SqlAppender {

    private static final LoggerWrap log = LoggerInit.logger;

    public SelectSqlAppender(TxcConfig config) {
        super(config);
    }

    /**
     * A t statement is replaced by the first element of its c() list before the cast, so the rest
     * of the class always sees an n; any other statement type that is not an n fails the cast with
     * ClassCastException.
     */
    private n getSelectNode() {
        a_2 statement = this.getParseResult().getStatement();
        if (statement instanceof t) {
            statement = (a_2) ((t) statement).c().get(0);
        }
        return (n) statement;
    }

    @Override
    public void a(n select) {

    }

    @Override
    public String buildStatementSql() {
        // The clauses are appended in SELECT syntax order: header with columns and FROM, then
        // WHERE, GROUP BY, HAVING, ORDER BY, LIMIT and the lock. Each helper returns "" when its
        // part is absent. Passing null to whereClause adds no extra condition.
        final n selectStatement = getSelectNode();
        StringBuilder buffer = new StringBuilder();
        buffer.append(selectHeader(selectStatement));
        buffer.append(whereClause(selectStatement.g(), null));
        buffer.append(groupByClause(selectStatement.m()));
        buffer.append(havingClause(selectStatement.n()));
        buffer.append(orderByClause(selectStatement.h()));
        buffer.append(limitClause(selectStatement.i()));
        buffer.append(lockClause(selectStatement));
        return buffer.toString();
    }

    @Override
    public String buildSelectWithoutLock() {
        return getSelectSql();
    }

    @Override
    public String buildSelectSql() {
        StringBuilder sb = newSqlBuilder();
        sb.append("SELECT ");
        sb.append(getSelectColumns());
        sb.append(" FROM ");
        sb.append(getTableList());
        return sb.toString();
    }

    @Override
    public String buildSqlForStatement(Statement statement) {
        // This is the same clause sequence as buildStatementSql minus the header, so the text
        // starts at " WHERE" or at the first clause present, and may be empty or only " FOR
        // UPDATE".
        final n selectStatement = getSelectNode();
        StringBuilder buffer = new StringBuilder();
        buffer.append(whereClause(selectStatement.g(), null));
        buffer.append(groupByClause(selectStatement.m()));
        buffer.append(havingClause(selectStatement.n()));
        buffer.append(orderByClause(selectStatement.h()));
        buffer.append(limitClause(selectStatement.i()));
        buffer.append(lockClause(selectStatement));
        return buffer.toString();
    }

    @Override
    public TxcTable queryBeforeImage(Connection conn, Statement statement) {
        // Returns the before image held by the base class as it is; no query is run for a plain
        // SELECT.
        return getBeforeImage();
    }

    @Override
    public TxcTable queryAfterImage(Connection conn, Statement statement) {
        return getAfterImage();
    }

    /**
     * Reads h of l(). UNDEF adds nothing, and the other two cases add their keywords with a
     * leading space, so the result is "", " FOR UPDATE" or " LOCK IN SHARE MODE". Any other value
     * throws IllegalArgumentException.
     */
    String lockClause(final n selectStatement) {
        final StringBuilder sb = newSqlBuilder();
        final r opt = selectStatement.l();
        switch (opt.h) {
            case UNDEF:
                break;
            case FOR_UPDATE:
                sb.append(" FOR UPDATE");
                break;
            case LOCK_IN_SHARE_MODE:
                sb.append(" LOCK IN SHARE MODE");
                break;
            default:
                throw new IllegalArgumentException("unknown option for SELECT: " + opt);
        }
        return sb.toString();
    }

    /**
     * The ORDER BY, LIMIT and GROUP BY helpers add only a separating space and leave the rest of
     * the text to the node's a(this) call. havingClause instead writes the HAVING keyword itself.
     */
    String orderByClause(final b_2 orderByNode) {
        final StringBuilder sb = newSqlBuilder();
        if (orderByNode != null) {
            sb.append(' ');
            // the node writes itself into the builder through this visitor
            orderByNode.a(this);

        }
        return sb.toString();
    }

    String limitClause(final com.a.a.a.a.b.d limitNode) {
        final StringBuilder sb = newSqlBuilder();
        if (limitNode != null) {
            sb.append(' ');
            limitNode.a(this);
        }
        return sb.toString();
    }

    String havingClause(final c_2 havingNode) {
        final StringBuilder sb = newSqlBuilder();
        if (havingNode != null) {
            sb.append(" HAVING ");
            havingNode.a(this);
        }
        return sb.toString();
    }

    String groupByClause(final com.a.a.a.a.b.a_2 groupNode) {
        final StringBuilder sb = newSqlBuilder();
        if (groupNode != null) {
            sb.append(' ');
            groupNode.a(this);
        }
        return sb.toString();
    }

    /**
     * Modifiers are written in a fixed order: the DISTINCT variant, HIGH_PRIORITY, STRAIGHT_JOIN,
     * the result size, SQL_BUFFER_RESULT, the cache option, then SQL_CALC_FOUND_ROWS. Each keyword
     * ends with a space. Example: a set to DISTINCT and c true give "SELECT DISTINCT STRAIGHT_JOIN
     * ". An unknown value in any of the three switches throws IllegalArgumentException.
     */
    String selectHeader(final n selectStatement) {
        final StringBuilder sb = newSqlBuilder();
        sb.append("SELECT ");
        final r opt = selectStatement.l();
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
            case UNDEF:
                break;
            case SQL_SMALL_RESULT:
                sb.append("SQL_SMALL_RESULT ");
                break;
            case SQL_BIG_RESULT:
                sb.append("SQL_BIG_RESULT ");
                break;
            default:
                throw new IllegalArgumentException("unknown option for SELECT: " + opt);
        }
        if (opt.e) {
            sb.append("SQL_BUFFER_RESULT ");
        }
        switch (opt.f) {
            case UNDEF:
                break;
            case SQL_CACHE:
                sb.append("SQL_CACHE ");
                break;
            case SQL_NO_CACHE:
                sb.append("SQL_NO_CACHE ");
                break;
            default:
                throw new IllegalArgumentException("unknown option for SELECT: " + opt);
        }
        if (opt.g) {
            sb.append("SQL_CALC_FOUND_ROWS ");
        }
        boolean first = true;
        // Items of e() are separated by ", ", with none before the first. An item whose a() is an
        // n is wrapped in parentheses. A non-null b() is cast to String and appended after " AS ".
        for (com.a.a.a.c.b item : selectStatement.e()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }

            if (item.a() instanceof n) {
                sb.append("(");
            }
            ((c_2) item.a()).a(this);
            if (item.a() instanceof n) {
                sb.append(")");
            }

            String alias = (String) item.b();
            if (alias != null) {
                sb.append(" AS ").append(alias);
            }
        }
        // f() only decides whether a FROM appears; the table names themselves come from
        // getTableList.
        if (selectStatement.f() != null) {
            sb.append(" FROM ");
            sb.append(getTableList());
        }
        return sb.toString();
    }

    /**
     * Example: a node plus clause "x=1" gives " WHERE <node> AND x=1". No node plus "x=1" gives "
     * WHERE x=1". No node with a null or empty clause gives "".
     */
    String whereClause(final c_2 whereNode, final String serverIdClause) {
        final StringBuilder sb = newSqlBuilder();
        if (whereNode != null) {
            sb.append(" WHERE ");
            whereNode.a(this);
            if (serverIdClause != null && !serverIdClause.isEmpty()) {
                sb.append(" AND ");
                sb.append(serverIdClause);
            }
        } else {
            if (serverIdClause != null && !serverIdClause.isEmpty()) {
                sb.append(" WHERE ");
                sb.append(serverIdClause);
            }
        }
        return sb.toString();
    }

    @Override
    public List<List<TxcField>> getFieldGroups() throws SQLException {
        // Field grouping is not offered for SELECT, so callers always get this SQLException.
        throw new SQLException("not supported");
    }
}
