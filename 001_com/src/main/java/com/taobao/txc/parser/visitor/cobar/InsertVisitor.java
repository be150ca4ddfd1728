/*
 * Turns a parsed INSERT statement into SQL text and into the row images that a transaction layer
 * records around it. getUserSql re-renders the statement as written. getUserSql0 renders it with
 * batch parameter values written inline, one VALUES group per parameter row. The front image is a
 * new table built without a query, while the rear image is read back after the insert by running
 * getSelectSql() plus a WHERE clause from getWhereCondition, which tries primary-key values, then
 * generated keys or sequence values, then the inserted column values. The methods share the table
 * metadata and the parameter rows behind getParaRow and getParameterValue, where zero means no
 * row-by-row expansion and a count n means parameter rows 1 through n.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNull;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.a.a.a.c.Pair;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.insert.NullValue;
import com.taobao.txc.parser.struct.TxcColumnMeta;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcIndex;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcInsertVisitor;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Declares no state besides the logger; table metadata, images and parameter rows all come from
 * inherited accessors.
 */
public class InsertVisitor extends CobarBaseVisitor implements ITxcInsertVisitor {

    private static final LoggerWrap logger = LoggerInit.logger;

    public InsertVisitor(TxcAstNode stmt){
        super(stmt);
    }

    /**
     * Casts the explain object to TxcAstNode and its statement to DMLInsertStatement, so a visitor
     * built over any other statement type fails here with ClassCastException.
     */
    protected DMLInsertStatement thisVisitor() {
        return (DMLInsertStatement)((TxcAstNode)this.getSQLExplain()).getStatement();
    }
    /**
     * Visiting the insert node emits nothing; getUserSql and getUserSql0 walk the node's parts
     * themselves.
     */
    @Override
    public void visit(DMLInsertStatement node) {
    }
    /**
     * Rebuilds the INSERT in grammar order: priority modifier, IGNORE, INTO table, optional column
     * list, then either VALUES rows or the nested SELECT, then ON DUPLICATE KEY UPDATE. Keywords
     * and parentheses are appended here, and printList and accept(this) emit the sub-expressions
     * between them, so the framing only lines up if they write into this same builder. For
     * example, a HIGH-mode ignoring insert of two rows gives INSERT HIGH_PRIORITY IGNORE INTO t
     * (...) VALUES (...), (...).
     */
    @Override
    public String getUserSql() throws SQLException {
        DMLInsertStatement node = thisVisitor();
        StringBuilder appendable = getNullSqlAppenderBuilder();
        appendable.append("INSERT ");
        // UNDEF adds no modifier; any other unlisted mode throws IllegalArgumentException before
        // more text is built.
        switch (node.getMode()) {
            case DELAY:
                appendable.append("DELAYED ");
                break;
            case HIGH:
                appendable.append("HIGH_PRIORITY ");
                break;
            case LOW:
                appendable.append("LOW_PRIORITY ");
                break;
            case UNDEF:
                break;
            default:
                throw new IllegalArgumentException("unknown mode for INSERT: "
                        + node.getMode());
        }
        if (node.isIgnore()) {
            appendable.append("IGNORE ");
        }
        appendable.append("INTO ");
        // The table name comes from the explain object, not from the parsed node.
        appendable.append(getSQLExplain().getTableName());
        appendable.append(' ');
        List<Identifier> cols = node.getColumnNameList();
        // A null or empty column list is left out entirely, giving INSERT INTO t VALUES ...
        if (cols != null && !cols.isEmpty()) {
            appendable.append('(');
            printList(cols);
            appendable.append(") ");
        }
        QueryExpression select = node.getSelect();
        if (select == null) {
            appendable.append("VALUES ");
            List<RowExpression> rows = node.getRowList();
            if (rows == null || rows.isEmpty()) {
                throw new IllegalArgumentException(
                        "at least one row for INSERT");
            }
            // isFst flips only when a row is actually printed, so skipped null or empty rows leave
            // no stray comma: rows [null, (1), (2)] render as (1), (2).
            boolean isFst = true;
            for (RowExpression row : rows) {
                if (row == null || row.getRowExprList().isEmpty()) {
                    continue;
                } else if (isFst) {
                    isFst = false;
                } else {
                    appendable.append(", ");
                }
                appendable.append('(');
                printList(row.getRowExprList());
                appendable.append(')');
            }
        } else {
            // For INSERT ... SELECT, the query renders itself through this visitor in place of a
            // VALUES list.
            select.accept(this);
        }
        // Each pair is written as col = expr, with commas between pairs after the first.
        List<Pair<Identifier, Expression>> dup = node.getDuplicateUpdate();
        if (dup != null && !dup.isEmpty()) {
            appendable.append(" ON DUPLICATE KEY UPDATE ");
            boolean isFst = true;
            for (Pair<Identifier, Expression> p : dup) {
                if (isFst) {
                    isFst = false;
                } else {
                    appendable.append(", ");
                }
                p.getKey().accept(this);
                appendable.append(" = ");
                p.getValue().accept(this);
            }
        }
        return appendable.toString();
    }
    /**
     * Same layout as getUserSql, but the VALUES part goes through replacePlaceHolder, which writes
     * placeholder values inline when parameter rows exist.
     */
    @Override
    public String getUserSql0() throws SQLException {
        DMLInsertStatement node = thisVisitor();
        StringBuilder appendable = getNullSqlAppenderBuilder();
        appendable.append("INSERT ");
        switch (node.getMode()) {
            case DELAY:
                appendable.append("DELAYED ");
                break;
            case HIGH:
                appendable.append("HIGH_PRIORITY ");
                break;
            case LOW:
                appendable.append("LOW_PRIORITY ");
                break;
            case UNDEF:
                break;
            default:
                throw new IllegalArgumentException("unknown mode for INSERT: "
                        + node.getMode());
        }
        if (node.isIgnore()) {
            appendable.append("IGNORE ");
        }
        appendable.append("INTO ");
        appendable.append(getSQLExplain().getTableName());
        appendable.append(' ');
        List<Identifier> cols = node.getColumnNameList();
        if (cols != null && !cols.isEmpty()) {
            appendable.append('(');
            printList(cols);
            appendable.append(") ");
        }
        QueryExpression select = node.getSelect();
        if (select == null) {
            appendable.append("VALUES ");
            List<RowExpression> rows = node.getRowList();
            if (rows == null || rows.isEmpty()) {
                throw new IllegalArgumentException(
                        "at least one row for INSERT");
            }
            // Unlike getUserSql, rows are passed on unfiltered, and replacePlaceHolder does not
            // skip null or empty rows.
            replacePlaceHolder(rows, cols, appendable);
        } else {
            select.accept(this);
        }
        List<Pair<Identifier, Expression>> dup = node.getDuplicateUpdate();
        if (dup != null && !dup.isEmpty()) {
            appendable.append(" ON DUPLICATE KEY UPDATE ");
            boolean isFst = true;
            for (Pair<Identifier, Expression> p : dup) {
                if (isFst) {
                    isFst = false;
                } else {
                    appendable.append(", ");
                }
                p.getKey().accept(this);
                appendable.append(" = ");
                p.getValue().accept(this);
            }
        }
        return appendable.toString();
    }
    /**
     * Chooses how to find the inserted rows again. A column list is required because values are
     * matched to columns by position. If the table metadata accepts the inserted column names as
     * containing its primary key, selectByPK is tried first, and any exception from it falls back
     * to selectByAutoIncreaseKey. Otherwise the auto-increment route is used directly. The result
     * is prefixed with " WHERE " so it can be appended to getSelectSql().
     */
    @Override
    public String getWhereCondition(ITxcStatement st) throws SQLException {
        DMLInsertStatement node = thisVisitor();
        List<RowExpression> rows = node.getRowList();
        final List<Identifier> cols = node.getColumnNameList();
        // Checked before the rows, so a column-less INSERT reports SQLException even when its rows
        // are also missing.
        if (cols == null) {
            throw new SQLException("INSERT SQL [" + node
                    + "] without column names is not supported!");
        }
        if (rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("at least one row for INSERT");
        }
        String whereContition = null;
        TxcTableMeta tableMeta = this.getTableMeta();
        // The anonymous ArrayList subclass fills itself in an instance initializer with each
        // column's upper-cased, unescaped name, which is why cols is final.
        if (tableMeta.isContainsPriKey(new ArrayList<String>() {
            {
                for (Identifier col : cols) {
                    add(col.getIdTextUpUnescape());
                }
            }
        })) {
            try {
                whereContition = selectByPK(rows, cols, st);
            }catch(Exception ex) {
                logger.warn("Can NOT selectByPK since: " + ex.getMessage() + ", will try to selectByAutoIncreaseKey");
                whereContition = selectByAutoIncreaseKey(rows, cols, st);
            }
        } else {
            whereContition = selectByAutoIncreaseKey(rows, cols, st);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("whereSqlAppender:" + whereContition);
        }
        return String.format(" WHERE %s", whereContition);
    }
    /**
     * No query runs, because rows created by an INSERT had no earlier state. The front image is
     * the table from newTxcTable, stored and then read back through the inherited accessors.
     */
    @Override
    public TxcTable executeAndGetFrontImage(ITxcStatement st)
            throws SQLException {
        TxcTable frontImage = newTxcTable();
        setFrontImage(frontImage);
        return this.getFrontImage();
    }
    /**
     * Relies on the INSERT having already executed on st, since the WHERE clause can depend on
     * that execution's generated keys. The select text plus condition goes through executeRear,
     * and the result is stored as the rear image.
     */
    @Override
    public TxcTable executeAndGetRearImage(ITxcStatement st)
            throws SQLException {
        // The index dump is debug-only and does not affect the query.
        if (logger.isDebugEnabled()) {
            TxcTableMeta tableMeta = this.getTableMeta();
            Map<String, TxcIndex> allIndexes = tableMeta.getAllIndexes();
            for (Map.Entry<String, TxcIndex> entry : allIndexes.entrySet()) {
                logger.debug(" [" + entry.getKey() + "--->" + entry.getValue()
                        + "] ");
            }
        }
        String sql = getSelectSql() + getWhereCondition(st);
        TxcTable rearImage = executeRear(st, sql);
        this.setRearImage(rearImage);
        return this.getRearImage();
    }
    /**
     * Appends an AND chain of column = value predicates for one row, pairing expressions with cols
     * by position, so cols needs at least as many entries as the row has expressions. Values come
     * from numeric or string literals, or, for a placeholder, from parameter row loop. Any other
     * expression, such as a function call or NULL, yields no value and is left out, as are columns
     * whose metadata is not a common type.
     */
    private void setRow(List<Identifier> cols, RowExpression row, int loop,StringBuilder appender) throws SQLException {
        boolean bFlag = true;
        List<Expression> args = row.getRowExprList();
        for (int i = 0; i < args.size(); i++) {
            String attrName = cols.get(i).getIdTextUpUnescape();
            TxcTableMeta tableMeta = this.getTableMeta();
            TxcColumnMeta colMeta = tableMeta.getColumnMeta(attrName);
            if (colMeta.isCommonType()) {
                Object value = null;
                ASTNode arg = args.get(i);
                if (arg instanceof LiteralNumber) {
                    LiteralNumber pNumber = (LiteralNumber) arg;
                    value = pNumber.getNumber();
                } else if (arg instanceof LiteralString) {
                    LiteralString pString = (LiteralString) arg;
                    value = pString.getString();
                }else if (arg instanceof ParamMarker){
                    ParamMarker pMarker = (ParamMarker) arg;
                    int pMarkerIndex = pMarker.getParamIndex();
                    value = getParameterValue(pMarkerIndex,loop);
                }

                // bFlag keeps the first predicate free of a leading AND. For example, (5, 'x',
                // NOW()) on columns A, B, C yields predicates for A and B joined by one AND.
                if(value != null) {
                    if (bFlag) {
                        bFlag = false;
                    } else {
                        appender.append(" AND ");
                    }
                    TxcObjectWapper.appendParamMarkerObject(attrName,value,appender);
                }
            }
        }
    }
    /**
     * Builds the condition from keys the database produced for this insert. It tries, in turn,
     * JDBC generated keys (or the LAST_INSERT_ID query below), then a sequence currval query on
     * Oracle or PostgreSQL, then matching the inserted values. The key column is the table's
     * auto-increment column, or its primary key column when none is recognized. If both are null,
     * only the all-fields step can produce text.
     */
    private String selectByAutoIncreaseKey(List<RowExpression> rows, List<Identifier> cols, ITxcStatement statement) throws SQLException {
        StringBuilder appender = getNullSqlAppenderBuilder();
        TxcColumnMeta column = this.getTableMeta().getAutoIncreaseColumn();
        if(logger.isDebugEnabled()) {
            logger.debug("Auto Increase Column: " + column);
        }
        if (column == null) {
            // try on PK
            TxcColumnMeta pkColumn = this.getTableMeta().getPrimaryKeyColumn();
            if (logger.isDebugEnabled()) {
                logger.debug("No Auto Increase Column Recognized. Try on PK: " + pkColumn);
            }
            column = pkColumn;
        }
        ResultSet rs = null;
        try {
            rs = statement.getTargetStatement().getGeneratedKeys();
        } catch (SQLException e) {
            // Only an exception with SQLState S1009 on a single inserted row falls back to SELECT
            // LAST_INSERT_ID() (the first row's key only) on the same statement; otherwise rs
            // stays null, so the key search below appends nothing and the later fallbacks run.
            if ("S1009".equalsIgnoreCase(e.getSQLState()) && rows.size() == 1 && getParaRow() <= 1) {
                rs = statement.getTargetStatement().executeQuery("SELECT LAST_INSERT_ID()");
            }
        }
        // Comparing the builder length before and after an attempt shows whether it appended
        // anything; an attempt that adds nothing lets the next one run.
        int appenderLength = appender.length();
        appendByResultSet(appender, column, rs);
        if (appender.length() == appenderLength) {
            // retry workaround
            logger.info("Try workaround on DbType["+getDbType()+"]");
            if (TxcDbType.ORACLE == getDbType()) {
                String tableName = this.getTableMeta().getTableName();
                // The sequence name follows a fixed pattern, so for table ORDERS it is
                // seq_ORDERS_pk; currval returns a single value, so at most one key is matched
                // this way.
                String seq = "seq_" + tableName + "_pk";
                if (logger.isDebugEnabled()) {
                    logger.debug("Try sequence [" + seq + "]");
                }
                // The extra statement is opened on the same connection and closed by
                // try-with-resources. Any failure, such as an unknown sequence, is only logged, so
                // control continues to the all-fields step.
                try (Statement seqQueryStat = statement.getTargetStatement().getConnection().createStatement()) {
                    rs = seqQueryStat.executeQuery("SELECT " + seq + ".currval FROM dual");
                    appendByResultSet(appender, column, rs);
                }catch(Throwable ex) {
                    logger.warn("Failed to try sequence. " + ex.getMessage(), ex);
                }
            }else if (TxcDbType.POSTGRESQL == getDbType()) {
                String tableName = this.getTableMeta().getTableName();
                // Same sequence name pattern as the Oracle branch, queried with PostgreSQL's
                // CURRVAL function.
                String seq = "seq_" + tableName + "_pk";
                if (logger.isDebugEnabled()) {
                    logger.debug("Try sequence [" + seq + "]");
                }
                try (Statement seqQueryStat = statement.getTargetStatement().getConnection().createStatement()) {
                    rs = seqQueryStat.executeQuery("SELECT CURRVAL('" + seq + "')");
                    appendByResultSet(appender, column, rs);
                }catch(Throwable ex) {
                    logger.warn("Failed to try sequence. " + ex.getMessage(), ex);
                }
            }

        }

        // Last resort: match the inserted rows by their values rather than by a key.
        if (appender.length() == appenderLength) {
            logger.info("Try to SELECT by all-fields. ");
            selectByAllFields(appender, rows, cols);
        }
        return appender.toString();
    }
    /**
     * Writes column=value for every row of rs, joined by OR, taking the value from the first
     * result column. For example, keys 7 and 8 for column ID give ID=7 OR ID=8. The value is
     * appended in its toString form without quoting. A null column or null rs appends nothing,
     * which the caller detects through the builder length.
     */
    private void appendByResultSet(StringBuilder appender, TxcColumnMeta column, ResultSet rs) throws SQLException {
        if (column == null) {
            return;
        }
        if (rs != null) {
            boolean bOrFlag = true;
            while (rs.next()) {
                if (bOrFlag) {
                    bOrFlag = false;
                } else {
                    appender.append(" OR ");
                }
                appender.append(column.getColumnName());
                appender.append("=");
                appender.append(rs.getObject(1));
            }
        }
    }
    /**
     * Joins one setRow AND chain per row with OR and no parentheses. SQL gives AND higher
     * precedence than OR, so A=1 AND B=2 OR A=3 AND B=4 still groups per row.
     */
    private void selectByAllFields(StringBuilder appender, List<RowExpression> rows, List<Identifier> cols)
            throws SQLException
    {
        boolean bOrFlag = true;
        int lineNum = this.getParaRow();
        // Without parameter rows, each non-empty AST row is read once, with loop set to 1.
        if (lineNum == 0) {
            for (RowExpression row : rows) {
                if (row == null || row.getRowExprList().isEmpty()) {
                    continue;
                } else if (bOrFlag) {
                    bOrFlag = false;
                } else {
                    appender.append(" OR ");
                }
                setRow(cols, row, 1, appender);
            }
        } else {
            // With n parameter rows, only the first AST row is used, evaluated once for each
            // parameter row 1..n. For example, VALUES (?, ?) run with 3 parameter rows yields 3
            // OR-joined chains.
            RowExpression row = rows.get(0);
            for (int i = 1; i <= lineNum; i++) {
                if (bOrFlag) {
                    bOrFlag = false;
                } else {
                    appender.append(" OR ");
                }
                setRow(cols, row, i, appender);
            }
        }
    }
    /**
     * Writes the VALUES groups. With no parameter rows, every expression renders itself through
     * the visitor, placeholders included. With n parameter rows, the whole row list is repeated
     * for each parameter row, and each ParamMarker is replaced by that row's value as a literal.
     * For example, VALUES (?, 0) with parameter rows holding 1 and 2 becomes (1, 0), (2, 0).
     */
    private void replacePlaceHolder(List<RowExpression> rows, List<Identifier> cols,StringBuilder appendable) throws SQLException{
        int mLineNum = this.getParaRow();
        if ( mLineNum == 0) {
            boolean isFst = true;
            for (RowExpression row : rows) {
                if (isFst) {
                    isFst = false;
                } else {
                    appendable.append(", ");
                }
                appendable.append('(');
                List<Expression> args = row.getRowExprList();
                boolean bFlag = true;
                for (int index = 0; index < args.size(); index++) {
                    ASTNode arg = args.get(index);
                    if (bFlag) {
                        bFlag = false;
                    } else {
                        appendable.append(", ");
                    }
                    arg.accept(this);
                }
                appendable.append(')');
            }
        } else {
            boolean isFst = true;
            // isFst is shared across all parameter rows, so commas also separate groups that come
            // from different parameter rows.
            for (int line = 1; line<=mLineNum;line++){
                for (RowExpression row : rows) {
                    if (isFst) {
                        isFst = false;
                    } else {
                        appendable.append(", ");
                    }
                    appendable.append('(');
                    List<Expression> args = row.getRowExprList();
                    boolean bFlag = true;
                    for (int index = 0; index < args.size(); index++) {
                        ASTNode arg = args.get(index);
                        if (bFlag) {
                            bFlag = false;
                        } else {
                            appendable.append(", ");
                        }
                        // Only placeholders are substituted; other expressions in the row render
                        // themselves unchanged for every parameter row.
                        if (arg instanceof ParamMarker){
                            ParamMarker pMarker = (ParamMarker) arg;
                            int pMarkerIndex = pMarker.getParamIndex();
                            appendParameterLiteral(getParameterValue(pMarkerIndex,line), appendable);
                        } else {
                            arg.accept(this);
                        }
                    }
                    appendable.append(')');
                }
            }
        }
    }
    /**
     * Renders a bound value as literal SQL text: null becomes NULL, numbers and booleans are
     * written bare, and anything else is quoted from its toString form.
     */
    private void appendParameterLiteral(Object value, StringBuilder appendable) throws SQLException {
        if (value == null) {
            appendable.append("NULL");
        } else if (value instanceof Number || value instanceof Boolean) {
            appendable.append(value);
        } else {
            String text = value.toString();
            // Backslashes are doubled for databases other than Oracle and PostgreSQL, and single
            // quotes are doubled for all. For example, O'B\x becomes 'O''B\\x' on MySQL and
            // 'O''B\x' on Oracle.
            if (TxcDbType.ORACLE != getDbType() && TxcDbType.POSTGRESQL != getDbType()) {
                text = text.replace("\\", "\\\\");
            }
            appendable.append('\'').append(text.replace("'", "''")).append('\'');
        }
    }
    /**
     * Builds one parenthesized AND group of primary-key predicates per inserted row, joined by OR,
     * using only primary-key columns of common type. A key the database will generate (0 on an
     * auto-increment column, NULL on an integer column, or a sequence nextval identifier) adds no
     * predicate. Instead its column is remembered, and the generated keys of st are appended
     * afterwards as PKCOL=key terms. Failures throw so that getWhereCondition can fall back.
     */
    protected String selectByPK(List<RowExpression> rows,
                              List<Identifier> cols,
                              ITxcStatement st)
            throws SQLException {

        final StringBuilder appender = getNullSqlAppenderBuilder();
        int lineNum = this.getParaRow();
        boolean bOrFlag = true;
        boolean bNextVal = false;
        String pkColName = null;
        // Without parameter rows, values come from literals only, and column names are qualified
        // with the table name.
        if (lineNum == 0) {
            for (RowExpression row : rows) {
                if (row == null || row.getRowExprList().isEmpty()) {
                    continue;
                } else {
                    boolean bAndFlag = true;
                    List<Expression> args = row.getRowExprList();
                    for (int i = 0; i < args.size(); i++) {
                        String attrName = cols.get(i).getIdTextUpUnescape();
                        TxcTableMeta tableMeta = this.getTableMeta();
                        Map<String,TxcColumnMeta> index = tableMeta.getPrimaryKeyMap();
                        TxcColumnMeta colMeta = tableMeta.getColumnMeta(attrName);
                        // Metadata is looked up by the upper-cased name first, then under the
                        // lower-case key of the all-columns map.
                        if (colMeta ==null){
                            colMeta =  tableMeta.getAllColumns().get(attrName.toLowerCase());
                        }
                        if (colMeta.isCommonType()) {

                            String tableName = tableMeta.getTableName();
                            String colName = colMeta.getColumnName().toUpperCase();
                            // The primary-key map is keyed by upper-case name, so the metadata's
                            // own column name is upper-cased before the lookup.
                            if (index.get(colName) != null) {
                                Object value = null;
                                ASTNode arg = args.get(i);
                                if (arg instanceof LiteralNumber) {
                                    LiteralNumber pNumber = (LiteralNumber) arg;
                                    value = pNumber.getNumber();
                                    // Zero on a column whose auto-increment flag starts with Y or
                                    // y means the database picks the key, so the literal cannot be
                                    // used for matching.
                                    if(value != null && value.equals(0)) {
                                        String autoIncrement = colMeta.getIsAutoincrement();
                                        if(autoIncrement != null && (autoIncrement.charAt(0) == 'Y'
                                                || autoIncrement.charAt(0) == 'y')) {
                                            //記錄欄位名稱，填入id，需要按id查詢，更新
                                            value = null;
                                            //得到自增id
                                            bNextVal = true;
                                            //補入自增欄位名稱，在後面得到自增的值之後用來組條件
                                            pkColName = colName;
                                        }
                                    }
                                } else if (arg instanceof LiteralString) {
                                    LiteralString pString = (LiteralString) arg;
                                    value = pString.getString();
                                } else if(arg instanceof LiteralNull) {
                                    // NULL on an integer-typed key is treated as a generated key.
                                    // On other types the NullValue marker stays as the value and
                                    // becomes a predicate.
                                    value = NullValue.getInstance();
                                    int dataType = colMeta.getDataType();
                                    switch(dataType) {
                                        case Types.TINYINT:
                                        case Types.BIGINT:
                                        case Types.NUMERIC:
                                        case Types.INTEGER:
                                        case Types.SMALLINT:

                                            // trick for autoincreament pk
                                            value = null;
                                            //得到自增id
                                            bNextVal = true;
                                            //補入自增欄位名稱，在後面得到自增的值之後用來組條件
                                            pkColName = colName;
                                            break;
                                        default:

                                    }
                                } else if(arg instanceof Identifier && ((Identifier)arg).isSequenceNextval()) {
                                    //postgresql 自增是用 nextval('tb_xx_seq')
                                    //記錄欄位名稱，填入id，需要按id查詢，更新
                                    //得到自增id
                                    bNextVal = true;
                                    //補入自增欄位名稱，在後面得到自增的值之後用來組條件
                                    pkColName = colName;
                                }
                                else {
                                    // Any other expression in a key column, such as a function
                                    // call, aborts this route; getWhereCondition catches it and
                                    // switches to selectByAutoIncreaseKey.
                                    throw new SQLException("type of pk is:"+
                                            (arg.toString()));
                                }
                                // Qualifies the name, so ID in table T becomes T.ID.
                                attrName = String.format("%s.%s",
                                        tableName, attrName);

                                // The first predicate of a row opens its group, preceded by OR
                                // unless it is the first group, and later predicates add AND. Rows
                                // contributing no predicate produce no group.
                                if(value != null) {
                                    if (bAndFlag) {
                                        bAndFlag = false;
                                        if (bOrFlag) {
                                            bOrFlag = false;
                                        } else {
                                            appender.append(" OR ");
                                        }
                                        appender.append("(");
                                    } else {
                                        appender.append(" AND ");
                                    }
                                    TxcObjectWapper.appendParamMarkerObject(attrName,value,appender);
                                }
                            }
                        }
                    }
                    // Closes the group only if one was opened for this row.
                    if (!bAndFlag) {
                        appender.append(")");
                    }
                }
            }
        } else {
            // With parameter rows, every AST row is evaluated once per parameter row j,
            // placeholders take their value from row j, and attrName stays unqualified. An
            // expression of an unlisted type leaves value null and is skipped instead of throwing.
            for (RowExpression row : rows) {
                for (int j = 1; j <= lineNum; j++) {
                    boolean bAndFlag = true;
                    List<Expression> args = row.getRowExprList();
                    for (int i = 0; i < args.size(); i++) {
                        String attrName = cols.get(i).getIdTextUpUnescape();
                        TxcTableMeta tableMeta = this.getTableMeta();
                        Map<String,TxcColumnMeta> index = tableMeta.getPrimaryKeyMap();
                        TxcColumnMeta colMeta = tableMeta.getColumnMeta(attrName);
                        if (colMeta.isCommonType()) {

                            String colName = colMeta.getColumnName().toUpperCase();
                            if (index.get(colName) != null) {
                                Object value = null;
                                ASTNode arg = args.get(i);
                                if (arg instanceof LiteralNumber) {
                                    LiteralNumber pNumber = (LiteralNumber) arg;
                                    value = pNumber.getNumber();
                                } else if (arg instanceof LiteralString) {
                                    LiteralString pString = (LiteralString) arg;
                                    value = pString.getString();
                                } else if(arg instanceof LiteralNull) {
                                    value = NullValue.getInstance();
                                } else if(arg instanceof Identifier && ((Identifier)arg).isSequenceNextval()) {
                                    //postgresql 自增是用 nextval('tb_xx_seq')
                                    //記錄欄位名稱，填入id，需要按id查詢，更新
                                    //得到自增id
                                    bNextVal = true;
                                    //補入自增欄位名稱，在後面得到自增的值之後用來組條件
                                    pkColName = colName;
                                } else if (arg instanceof ParamMarker){
                                    ParamMarker pMarker = (ParamMarker) arg;
                                    int pMarkerIndex = pMarker.getParamIndex();
                                    value = getParameterValue(pMarkerIndex,j);
                                }
                                // A NULL literal on an integer-typed key counts as generated, as
                                // in the literal-only branch.
                                if(value != null && value == NullValue.getInstance()) {
                                    int dataType = colMeta.getDataType();
                                    switch(dataType){
                                        case Types.TINYINT:
                                        case Types.BIGINT:
                                        case Types.NUMERIC:
                                        case Types.INTEGER:
                                        case Types.SMALLINT:
                                            // trick for autoincreament pk
                                            value = null;
                                            //得到自增id
                                            bNextVal = true;
                                            //補入自增欄位名稱，在後面得到自增的值之後用來組條件
                                            pkColName = colName;
                                            break;
                                        default:

                                    }
                                } else if(value != null && (value instanceof Number) && (((Number)value).longValue() == 0L)) {
                                    // Zero is tested through longValue here, so any Number equal
                                    // to zero on an auto-increment column counts as generated.
                                    String autoIncrement = colMeta.getIsAutoincrement();
                                    if(autoIncrement != null && (autoIncrement.charAt(0) == 'Y'
                                            || autoIncrement.charAt(0) == 'y')) {
                                        //記錄欄位名稱，填入id，需要按id查詢，更新
                                        value = null;
                                        //得到自增id
                                        bNextVal = true;
                                        //補入自增欄位名稱，在後面得到自增的值之後用來組條件
                                        pkColName = colName;
                                    }
                                }
                                if(value != null) {
                                    if (bAndFlag) {
                                        bAndFlag = false;
                                        if (bOrFlag) {
                                            bOrFlag = false;
                                        } else {
                                            appender.append(" OR ");
                                        }
                                        appender.append("(");
                                    } else {
                                        appender.append(" AND ");
                                    }
                                    TxcObjectWapper.appendParamMarkerObject(attrName,value,appender);
                                }
                            }
                        }
                    }
                    if (!bAndFlag) {
                        appender.append(")");
                    }
                }
            }
        }
        // Generated keys are read from st after all rows are processed. For example, VALUES
        // (0,'a'),(0,'b') with an auto-increment key ID and generated keys 11 and 12 yields ID=11
        // OR ID=12.
        if(bNextVal) {
            ResultSet rs = st.getGeneratedKeys();
            // A missing result set, an empty column name, or zero returned keys throws
            // IllegalArgumentException, which getWhereCondition catches to fall back.
            if(rs == null || StringUtils.isEmpty(pkColName)) {
                throw new IllegalArgumentException("pk is not generated id or pk column is invalid " + pkColName);
            }
            int genPkCount = 0;
            while(rs.next())
            {
                if (bOrFlag) {
                    bOrFlag = false;
                } else {
                    appender.append(" OR ");
                }
                appender.append(pkColName);
                appender.append("=");
                appender.append(rs.getObject(1));
                genPkCount++;
            }
            rs.close();
            if(genPkCount == 0) {
                throw new IllegalArgumentException("pk is not generated id " + pkColName);
            }
        }
        return appender.toString();
    }

    /**
     * Lists the primary-key fields of each inserted row as name, SQL type and value. It returns
     * null when isContainsPriKey rejects the inserted column names. Values come from numeric and
     * string literals, plus placeholders when parameter rows exist. Any other expression still
     * adds a field with a null value. Rows yielding no key field are left out of the result.
     */
    @Override
    public List<List<TxcField>> getpks() throws SQLException {
        DMLInsertStatement node = thisVisitor();
        List<RowExpression> rows = node.getRowList();
        final List<Identifier> cols = node.getColumnNameList();
        if (cols == null) {
            throw new SQLException("INSERT SQL [" + node
                    + "] without column names is not supported!");
        }
        TxcTableMeta tableMeta = this.getTableMeta();
        if (rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("at least one row for INSERT");
        }
        if (tableMeta.isContainsPriKey(new ArrayList<String>() {
            {
                for (Identifier col : cols) {
                    add(col.getIdTextUpUnescape());
                }
            }
        }) == false) {
            return null;
        }
        List<List<TxcField>> pks = new ArrayList<List<TxcField>>();
        int lineNum = this.getParaRow();
        if ( lineNum == 0) {
            for (RowExpression row : rows) {
                if (row == null || row.getRowExprList().isEmpty()) {
                    continue;
                }
                List<TxcField> fields = new ArrayList<TxcField>();
                List<Expression> args = row.getRowExprList();
                for (int i = 0; i < args.size(); i++) {
                    TxcField field = new TxcField();
                    String colName = cols.get(i).getIdTextUpUnescape();
                    Map<String,TxcColumnMeta> indexs = tableMeta.getPrimaryKeyMap();
                    // The lookup uses the column name as written in the statement, upper-cased and
                    // unescaped, unlike selectByPK, which goes through the column metadata's name.
                    TxcColumnMeta index = indexs.get(colName);

                    if (index != null) {
                        Object value = null;
                        ASTNode arg = args.get(i);
                        if (arg instanceof LiteralNumber) {
                            LiteralNumber pNumber = (LiteralNumber) arg;
                            value = pNumber.getNumber();
                        }
                        else if (arg instanceof LiteralString) {
                            LiteralString pString = (LiteralString) arg;
                            value = pString.getString();
                        }
                        field.setName(index.getColumnName());
                        field.setType(index.getDataType());
                        field.setValue(value);
                        fields.add(field);
                    }

                }
                if (fields.size() > 0) {
                    pks.add(fields);
                }
            }
        } else {
            for (RowExpression row : rows) {
                // One list per pair of AST row and parameter row, ordered by AST row first: 2 AST
                // rows and 3 parameter rows give 6 lists.
                for(int j=1; j<=getParaRow();j++){
                    List<TxcField> fields = new ArrayList<TxcField>();
                    List<Expression> args = row.getRowExprList();
                    for (int i = 0; i < args.size(); i++) {
                        TxcField field = new TxcField();
                        String colName = cols.get(i).getIdTextUpUnescape();
                        Map<String,TxcColumnMeta> indexs = tableMeta.getPrimaryKeyMap();
                        TxcColumnMeta index = indexs.get(colName);

                        if (index != null) {
                            Object value = null;
                            ASTNode arg = args.get(i);
                            if (arg instanceof LiteralNumber) {
                                LiteralNumber pNumber = (LiteralNumber) arg;
                                value = pNumber.getNumber();
                            } else if (arg instanceof LiteralString) {
                                LiteralString pString = (LiteralString) arg;
                                value = pString.getString();
                            } else if (arg instanceof ParamMarker){
                                ParamMarker pMarker = (ParamMarker) arg;
                                int pMarkerIndex = pMarker.getParamIndex();
                                value = getParameterValue(pMarkerIndex,j);
                            }
                            field.setName(index.getColumnName());
                            field.setType(index.getDataType());
                            field.setValue(value);
                            fields.add(field);
                        }

                    }
                    // A row with no primary-key column among its expressions adds no list, so the
                    // result can hold fewer lists than there are rows.
                    if (fields.size() > 0) {
                        pks.add(fields);
                    }
                }

            }
        }

        return pks;
    }
}
