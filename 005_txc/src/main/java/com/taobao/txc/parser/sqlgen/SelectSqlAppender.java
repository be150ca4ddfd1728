/*
 * Regenerates SELECT text from the parse tree held by ParsedSql and answers ConditionParser
 * requests with it. Each clause method takes the builder from getBuilder(), adds its keyword or
 * separator, lets the tree node render itself through a(this), and returns the builder's text. The
 * full statement, a clause tail without the select list, and a primary-key lookup query over image
 * rows are all assembled from these pieces. Both image fetches run getOriginalQuery() rather than
 * building a new query.
 */
package com.taobao.txc.parser.sqlgen;

import com.a.a.a.a.a.c_2;
import com.a.a.a.a.b.b_2;
import com.a.a.a.a.c.a_2;
import com.a.a.a.a.c.c.n;
import com.a.a.a.a.c.c.r;
import com.a.a.a.a.c.c.t;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.parser.sql.api.ConditionParser;
import com.taobao.txc.parser.struct.TableMeta;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.StatementWrapper;

import java.sql.SQLException;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

public class SelectSqlAppender extends SqlAppender implements ConditionParser {
    private static final LoggerWrap logger = LoggerInit.logger;

    public SelectSqlAppender(ParsedSql parsedSql) {
        super(parsedSql);
    }

    /**
     * Any root other than t is cast straight to n, so a root of another kind fails here with
     * ClassCastException.
     */
    private n selectStatement() {
        a_2 stmt = ((ParsedSql) getStatementInfo()).getStatement();
        // a UNION is rendered from its first SELECT
        if (stmt instanceof t) {
            stmt = ((t) stmt).c().get(0);
        }
        return (n) stmt;
    }

    /**
     * Does nothing when called with an n node; the clauses are emitted piece by piece by the
     * methods below instead.
     */
    @Override
    public void a(n stmt) {}

    /**
     * Rebuilds the full SELECT from the parsed tree. Clauses are appended in the order WHERE,
     * GROUP BY, HAVING, ORDER BY, LIMIT, then the lock option; moving a call changes the text
     * produced.
     */
    public String buildSelectSql() throws SQLException {
        n selectStmt = selectStatement();

        StringBuilder sb = new StringBuilder();

        sb.append(selectClause(selectStmt));
        sb.append(whereClause(selectStmt.g(), null));
        sb.append(groupClause(selectStmt.h()));
        sb.append(havingClause(selectStmt.i()));
        sb.append(orderClause(selectStmt.m()));
        sb.append(limitClause(selectStmt.n()));
        sb.append(lockClause(selectStmt));

        if (logger.isDebugEnabled()) {
            logger.debug(sb.toString());
        }

        return sb.toString();
    }

    @Override
    public String getCurrentSql() throws SQLException {
        // The current SQL is the full rebuilt SELECT, with the same clause order as
        // buildSelectSql.
        return buildSelectSql();
    }

    @Override
    public String buildSqlFromResource(StatementWrapper statement) {
        // Same clause sequence as buildSelectSql minus the select list and FROM, so the result
        // starts with whichever clause exists first, or is empty when none do.
        n selectStatement = selectStatement();
        StringBuilder sb = new StringBuilder();

        sb.append(whereClause(selectStatement.g(), null));
        sb.append(groupClause(selectStatement.h()));
        sb.append(havingClause(selectStatement.i()));
        sb.append(orderClause(selectStatement.m()));
        sb.append(limitClause(selectStatement.n()));
        sb.append(lockClause(selectStatement));
        return sb.toString();
    }

    @Override
    public TxcTable fetchRearTable(StatementWrapper statement) throws SQLException {
        // Fills the before image from getOriginalQuery(); fetchTable fills the after image from
        // the same query.
        loadBeforeImage(getOriginalQuery());

        return getBeforeImage();
    }

    @Override
    public TxcTable fetchTable(StatementWrapper statement) throws SQLException {
        loadAfterImage(getOriginalQuery());

        return getAfterImage();
    }

    /*
     * FOR UPDATE | LOCK IN SHARE MODE
     */
    String lockClause(n stmt) {
        StringBuilder sb = getBuilder();
        // UNDEF writes nothing; any option.h value outside the three handled cases throws
        // IllegalArgumentException.
        r option = stmt.l();
        switch (option.h) {
            case FOR_UPDATE:
                sb.append(" FOR UPDATE");
                break;
            case LOCK_IN_SHARE_MODE:
                sb.append(" LOCK IN SHARE MODE");
                break;
            case UNDEF:
                break;
            default:
                throw new IllegalArgumentException("unknown option for SELECT: " + option);
        }
        return sb.toString();
    }

    /*
     * ORDER BY
     */
    String orderClause(b_2 orderBy) {
        StringBuilder sb = getBuilder();
        // A null node yields an empty string; otherwise only a space is written before the node
        // renders itself.
        if (orderBy != null) {
            sb.append(' ');
            orderBy.a(this);
        }
        return sb.toString();
    }

    /*
     * LIMIT
     */
    String limitClause(com.a.a.a.a.b.d limit) {
        StringBuilder sb = getBuilder();
        if (limit != null) {
            sb.append(' ');
            limit.a(this);
        }
        return sb.toString();
    }

    /*
     * HAVING
     */
    String havingClause(c_2 having) {
        StringBuilder sb = getBuilder();
        if (having != null) {
            // Unlike the group, order and limit methods, which add only a space, this one writes
            // the HAVING keyword itself.
            sb.append(" HAVING ");
            having.a(this);
        }
        return sb.toString();
    }

    /*
     * GROUP BY
     */
    String groupClause(com.a.a.a.a.b.a_2 groupBy) {
        StringBuilder sb = getBuilder();
        if (groupBy != null) {
            sb.append(' ');
            groupBy.a(this);
        }
        return sb.toString();
    }

    /*
     * SELECT
     */
    String selectClause(n stmt) throws SQLException {
        // Modifiers come out in a fixed order, each with a trailing space: DISTINCT variant,
        // HIGH_PRIORITY, STRAIGHT_JOIN, result size, SQL_BUFFER_RESULT, cache,
        // SQL_CALC_FOUND_ROWS; DISTINCT with SQL_NO_CACHE gives "SELECT DISTINCT SQL_NO_CACHE ".
        StringBuilder sb = getBuilder();
        sb.append("SELECT ");

        r option = stmt.l();

        switch (option.a) {
            // ALL is the default and writes nothing; unknown values in any of the three switches
            // throw IllegalArgumentException.
            case ALL:
                break;
            case DISTINCT:
                sb.append("DISTINCT ");
                break;
            case DISTINCTROW:
                sb.append("DISTINCTROW ");
                break;
            default:
                throw new IllegalArgumentException("unknown option for SELECT: " + option);
        }

        if (option.b) {
            sb.append("HIGH_PRIORITY ");
        }
        if (option.c) {
            sb.append("STRAIGHT_JOIN ");
        }
        switch (option.d) {
            case SQL_BIG_RESULT:
                sb.append("SQL_BIG_RESULT ");
                break;
            case SQL_SMALL_RESULT:
                sb.append("SQL_SMALL_RESULT ");
                break;
            case UNDEF:
                break;
            default:
                throw new IllegalArgumentException("unknown option for SELECT: " + option);
        }
        if (option.e) {
            sb.append("SQL_BUFFER_RESULT ");
        }
        switch (option.f) {
            case SQL_CACHE:
                sb.append("SQL_CACHE ");
                break;
            case SQL_NO_CACHE:
                sb.append("SQL_NO_CACHE ");
                break;
            case UNDEF:
                break;
            default:
                throw new IllegalArgumentException("unknown option for SELECT: " + option);
        }
        if (option.g) {
            sb.append("SQL_CALC_FOUND_ROWS ");
        }

        boolean isFirst = true;
        // Columns are comma-separated, each followed by " AS alias" when an alias was parsed.
        for (com.a.a.a.c.b<c_2, String> column : stmt.e()) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(", ");
            }
            // sub-selects in the column list are wrapped in parentheses
            if (column.a() instanceof n) {
                sb.append("(");
            }
            column.a().a(this);
            if (column.a() instanceof n) {
                sb.append(")");
            }
            String alias = column.b();
            if (alias != null) {
                sb.append(" AS ").append(alias);
            }
        }

        // Only the name from getTableName() is written, not a rendering of f(), and that call
        // throws SQLException for references it rejects.
        if (stmt.f() != null) {
            sb.append(" FROM ");
            sb.append(getStatementInfo().getTableName());
        }

        return sb.toString();
    }
    

    /*
     * WHERE
     */
    String whereClause(c_2 where, String addCondition) {
    	
      StringBuilder sb = getBuilder();
        // A non-empty addCondition is joined to an existing WHERE with AND, or becomes the sole
        // WHERE; with where "a=1" and addCondition "id=5" the result is " WHERE a=1 AND id=5", and
        // null or empty conditions add nothing.
        if (where != null) {
            sb.append(" WHERE ");
            where.a(this);
            if (addCondition != null && !addCondition.isEmpty()) {
                sb.append(" AND ").append(addCondition);
            }
        } else {
            if (addCondition != null && !addCondition.isEmpty()) {
                sb.append(" WHERE ").append(addCondition);
            }
        }
        return sb.toString();
    }

    @Override
    @SneakyThrows
    public String buildKeyCondition(TxcTable txcTable) {
        if (txcTable == null) {
            throw new SQLException("table is not exit");
        }
        TableMeta tableMeta = getTableMeta();
        if (tableMeta == null) {
            throw new SQLException("tableMeta is null");
        }
        String pkName = tableMeta.getPkName();
        if (StringUtils.isEmpty(pkName)) {
            throw new SQLException("pkName is null");
        }
        List<TxcLine> tableLines = txcTable.getLines();

        n selectStmt = selectStatement();

        StringBuilder sb = new StringBuilder();
        // Only the select list and FROM are kept; the statement's own WHERE, GROUP BY and later
        // clauses are replaced by the key filter.
        sb.append(selectClause(selectStmt));
        if (txcTable.getLineCount() == 0) {
            // An empty image still produces a valid query that matches no rows.
            sb.append(" WHERE 1=0");
        } else {
            sb.append(" WHERE ");
            sb.append(pkName);
            sb.append(" IN (");
            // Despite its name, this flag turns true after the first key is written, so every
            // later key is preceded by a comma; keys 3 and 7 with pkName id give " WHERE id IN
            // (3,7)".
            boolean isFirst = false;
            for (TxcLine line : tableLines) {
                for (TxcField field : line.getFields()) {
                    if (field.nameEquals(pkName)) {
                        if (isFirst) {
                            sb.append(",");
                        } else {
                            isFirst = true;
                        }
                        // Values are taken as getValueString returns them, with no quoting added
                        // here.
                        sb.append(field.getValueString());
                    }
                }
            }
            sb.append(")");
        }
        String result = sb.toString();
        logger.info(String.format("[xid:%d] [%s]", TxcContext.getCurrentXid(), result));
        return result;
    }
}
