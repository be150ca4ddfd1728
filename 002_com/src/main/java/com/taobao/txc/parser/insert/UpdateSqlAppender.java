/*
 * Rebuilds an UPDATE from the parsed w statement and loads before and after row images around it.
 * buildUpdateSql joins the UPDATE...SET, WHERE, ORDER BY and LIMIT clauses, reading each one from
 * w. queryBeforeImage selects the matched rows with FOR UPDATE into the base-class before image.
 * queryAfterImage then selects those rows again by primary key. The after query depends on the
 * rows the before image loaded, so queryBeforeImage must run first.
 */
package com.taobao.txc.parser.insert;

import com.a.a.a.a.a.c_2;
import com.a.a.a.a.b.b.l;
import com.a.a.a.a.b.b.m;
import com.a.a.a.a.b.b_2;
import com.a.a.a.a.c.c.w;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.parser.api.TxcConfig;
import com.taobao.txc.parser.meta.NameSegment;
import com.taobao.txc.parser.hint.TxcRuleHint;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class UpdateSqlAppender extends SqlAppender {

    private static final LoggerWrap log = LoggerInit.logger;

    public UpdateSqlAppender(TxcConfig config) {
        super(config);
    }

    /**
     * The statement is cast without a check, so any statement that is not a w throws
     * ClassCastException here.
     */
    private w getUpdateStatement() {
        return (w) this.getParseResult().getStatement();
    }

    @Override
    public void a(w update) {

    }

    @Override
    public String buildStatementSql() {
        // A null serverIdClause leaves the WHERE made from the statement's own condition only.
        return buildUpdateSql(null);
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
        if (log.isDebugEnabled()) {
            log.debug("selectSqlAppender:" + sb.toString());
        }
        return sb.toString();
    }

    @Override
    public String buildSqlForStatement(Statement statement) {
        final w updateStatement = getUpdateStatement();
        StringBuilder buffer = new StringBuilder();
        buffer.append(whereClause(updateStatement.e(), null));
        buffer.append(orderByClause(updateStatement.f()));
        buffer.append(limitClause(updateStatement.g()));
        if (log.isDebugEnabled()) {
            log.debug("whereSqlAppender:" + buffer.toString());
        }
        return buffer.toString();
    }

    @Override
    public TxcTable queryBeforeImage(Connection conn, Statement statement) throws SQLException {
        // When TxcRuleHint finds a rule in the original SQL, applyRule runs before the select text
        // is built.
        String rule = TxcRuleHint.getTxcRule(getOriginalSql());
        if (rule != null) {
            if (log.isDebugEnabled()) {
                log.debug("rule:" + rule);
            }
            applyRule(rule);
        }

        // FOR UPDATE makes the database lock the matched rows for the current transaction while
        // their before image is read.
        String ss = getSelectPrefix() + buildWhereSql(statement) + " FOR UPDATE";
        log.info(String.format("[xid:%d] before:%s", TxcContext.getCurrentXid(), ss));
        NameSegment meta = getTableMeta();
        // The base-class before image is filled in place with the table meta, names and loaded
        // rows, then returned.
        TxcTable txcTable = getBeforeImage();
        txcTable.setMeta(meta);
        txcTable.setTableName(meta.getTableName());
        txcTable.setAlias(meta.getAlias());
        txcTable.setSchemaName(meta.getSchemaName());
        txcTable.loadViaConnection(conn, ss);
        return txcTable;
    }

    @Override
    public TxcTable queryAfterImage(Connection conn, Statement statement) throws SQLException {
        // When an after image is preset, this returns null rather than that preset table.
        if (getPresetAfterImage() != null) {
            return null;
        }
        TxcTable txcTable = getBeforeImage();
        TxcTable afterTxcTable = getAfterImage();
        // With zero before rows, the after table is returned untouched and no query runs, so no
        // key condition is built from an empty row set.
        if (txcTable.getRowCount() == 0) {
            return afterTxcTable;
        }

        // The rows are found again by the before image's primary keys, not by the original WHERE,
        // because the SET may have changed the columns that WHERE tested.
        String ss = getSelectPrefix() + buildPrimaryKeyWhere(txcTable);
        log.info(String.format("[xid:%d] after:%s", TxcContext.getCurrentXid(), ss));
        NameSegment meta = getTableMeta();

        afterTxcTable.setMeta(meta);
        afterTxcTable.setTableName(meta.getTableName());
        afterTxcTable.setAlias(meta.getAlias());
        afterTxcTable.setSchemaName(meta.getSchemaName());
        afterTxcTable.loadViaConnection(conn, ss);
        return afterTxcTable;
    }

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

    /**
     * Example: with a() and b() true and table test, this yields "UPDATE LOW_PRIORITY IGNORE test
     * SET " followed by each d() pair written as column = value, separated by ", ".
     */
    String updateClause(final w updateNode) {
        final StringBuilder sb = newSqlBuilder();
        sb.append("UPDATE ");
        if (updateNode.a()) {
            sb.append("LOW_PRIORITY ");
        }
        if (updateNode.b()) {
            sb.append("IGNORE ");
        }
        sb.append(getTableList());
        sb.append(" SET ");

        boolean first = true;
        for (com.a.a.a.c.b item : updateNode.d()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            ((com.a.a.a.a.a.f.d) item.a()).a(this);
            sb.append(" = ");
            ((c_2) item.b()).a(this);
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

    /**
     * A non-empty serverIdClause is ANDed onto the statement's own WHERE, or becomes the whole
     * WHERE when the statement has none. The clauses are concatenated in UPDATE syntax order.
     */
    public String buildUpdateSql(String serverIdClause) {
        StringBuilder update = new StringBuilder();

        final w updateStatement = getUpdateStatement();

        // UPDATE ... SET ...
        update.append(updateClause(updateStatement));

        // WHERE...
        update.append(whereClause(updateStatement.e(), serverIdClause));

        update.append(orderByClause(updateStatement.f()));

        // LIMIT...
        update.append(limitClause(updateStatement.g()));

        return update.toString();
    }

    /**
     * 通过UpdateSql构造TableName
     * demo:
     * update test set value = 1  table name is test
     *
     * @return String.
     * @see com.taobao.txc.parser.insert.SqlAppender#getTableList()
     */
    @Override
    public String getTableList() {
        // Each entry of c().d() is cast to l and its d().c() text is joined with a bare comma, so
        // tables a and b give "a,b".
        StringBuilder str = new StringBuilder();
        List<m> tables = this.getUpdateStatement().c().d();
        boolean first = true;
        for (m t : tables) {
            if (first) {
                first = false;
            } else {
                str.append(",");
            }
            l temp = (l) t;
            str.append(temp.d().c());
        }
        return str.toString();
    }

    @Override
    public List<List<TxcField>> getFieldGroups() throws SQLException {
        // Field grouping is not offered for UPDATE, so callers always get this SQLException.
        throw new SQLException("not supported");
    }
}
