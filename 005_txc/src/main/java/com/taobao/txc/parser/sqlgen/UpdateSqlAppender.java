/*
 * Regenerates UPDATE text from the parsed tree and builds the queries that capture rows before and
 * after the update. fetchRearTable selects the target rows with a rule-dependent prefix, the
 * statement's own WHERE, ORDER BY and LIMIT tail, and FOR UPDATE, and stores them as the before
 * image. fetchTable then reads the after image by the primary keys in that before image, so it
 * relies on fetchRearTable having run first. Clause methods follow the same builder pattern as the
 * SELECT appender.
 */
package com.taobao.txc.parser.sqlgen;

import com.a.a.a.a.a.c_2;
import com.a.a.a.a.b.b_2;
import com.a.a.a.a.c.c.w;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.parser.hint.HintParser;
import com.taobao.txc.parser.sql.api.FieldParser;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.StatementWrapper;

import java.sql.SQLException;

public class UpdateSqlAppender extends SqlAppender implements FieldParser {
    private static final LoggerWrap logger = LoggerInit.logger;

    public UpdateSqlAppender(ParsedSql parsedSql) {
        super(parsedSql);
    }

    private w updateStatement() {
        // Any root other than w fails here with ClassCastException.
        return (w) ((ParsedSql) getStatementInfo()).getStatement();
    }

    @Override
    public void a(w stmt) {}
    /*************** UPDATE ***************/
    public String buildUpdateSql() throws SQLException {
        // Output order is the UPDATE head, WHERE, ORDER BY, then LIMIT.
        StringBuilder sb = new StringBuilder();

        w updateStatement = updateStatement();

        sb.append(updateClause(updateStatement));
        sb.append(whereClause(updateStatement.e(), null));

        sb.append(orderClause(updateStatement.f()));
        sb.append(limitClause(updateStatement.g()));

        return sb.toString();
    }

    @Override
    public String getCurrentSql() throws SQLException {
        return buildUpdateSql();
    }

    @Override
    public String buildSqlFromResource(StatementWrapper statement) {
        w updateStatement = updateStatement();
        StringBuilder sb = new StringBuilder();

        // This tail becomes the filter of the before-image select, so the locked rows are the ones
        // the UPDATE would touch.
        sb.append(whereClause(updateStatement.e(), null));
        sb.append(orderClause(updateStatement.f()));
        sb.append(limitClause(updateStatement.g()));
        if(logger.isDebugEnabled()){
            logger.debug("whereSqlAppender:" + sb.toString());
        }
        return sb.toString();
    }

    @Override
    public TxcTable fetchRearTable(StatementWrapper statement) throws SQLException {
        // a rule from the SQL hint wins over the one in the transaction context
        String rule = HintParser.getRule(getStatementInfo().getSqlText());
        if (rule == null || rule.length() == 0) {
            rule = TxcContext.getRule();
        }

        String p1 = null;

        // Only null takes the else branch, so an empty string from TxcContext still goes through
        // applyRule.
        if (rule != null) {
            if(logger.isDebugEnabled()) {
                logger.debug("rule:" + rule);
            }
            applyRule(rule);
            p1 = buildSelectPrefix(true);
        } else {
            p1 = getSelectPrefix();
        }

        String sqlTail = buildSqlFromResource(statement);

        // With prefix "SELECT * FROM T" and tail " WHERE a=1 LIMIT 2" the query is "SELECT * FROM
        // T WHERE a=1 LIMIT 2 FOR UPDATE", locking the matched rows until the transaction ends.
        String path = p1 + sqlTail + " FOR UPDATE";

        loadBeforeImage(queryBeforeImage(statement, path));

        return getBeforeImage();
    }

    @Override
    public TxcTable fetchTable(StatementWrapper statement) throws SQLException {
        // When getError() reports an error, no after image is queried and null is returned.
        if (getError() != null) {
            return null;
        }

        // with no rows in the before image there are no keys to query by
        if (getBeforeImage().getLineCount() == 0) {
            loadAfterImage(getOriginalQuery());
        } else {
            // The key filter is built from the before image loaded by fetchRearTable, so the after
            // image covers the same rows even if the update changed columns in its WHERE.
            loadAfterImage(queryAfterImage(statement, getSelectPrefix() + buildPkCondition(getBeforeImage())));
        }

        return getAfterImage();
    }

    String updateClause(w w) throws SQLException {
        // LOW_PRIORITY and IGNORE come from the flags a() and b(); the table is written as
        // getTableName() returns it, and SET pairs are comma-separated with each side rendered by
        // its node.
        StringBuilder sb = getBuilder();

        // UPDATE
        sb.append("UPDATE ");

        // [LOW_PRIORITY]
        if (w.a()) {
            sb.append("LOW_PRIORITY ");
        }

        // [IGNORE]
        if (w.b()) {
            sb.append("IGNORE ");
        }

        // table_name
        sb.append(getStatementInfo().getTableName());

        // SET
        sb.append(" SET ");

        // col_name=expr [, col_name=expr] ...
        boolean isFirstColumn = true;
        for (com.a.a.a.c.b<com.a.a.a.a.a.f.d, c_2> column : w.d()) {
            if (isFirstColumn) {
                isFirstColumn = false;
            } else {
                sb.append(", ");
            }
            column.a().a(this);
            sb.append(" = ");
            column.b().a(this);
        }

        return sb.toString();
    }

    /*
     * [ORDER BY {col_name | expr | position} [ASC | DESC], ... ]
     */
    String orderClause(b_2 orderBy) {
        StringBuilder sb = getBuilder();
        // A null node yields an empty string; otherwise a space precedes the node's own rendering.
        if (orderBy != null) {
             sb.append(' ');
             orderBy.a(this);
        }
        return sb.toString();
    }

    String limitClause(com.a.a.a.a.b.d limit) {
        StringBuilder sb = getBuilder();
        if (limit != null) {
             sb.append(' ');
             limit.a(this);
        }
        return sb.toString();
    }

    /*
     * WHERE
     */
    String whereClause(c_2 where, String addCondition) {
        StringBuilder sb = getBuilder();
         // Same rule as the SELECT appender: a non-empty addCondition is ANDed onto an existing
         // WHERE or becomes the only one, and null or empty adds nothing.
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

}
