/*
 * Rebuilds a parsed INSERT as SQL text and derives a WHERE clause that selects back the rows the
 * insert wrote. buildInsertSql renders the statement, with the column list, SELECT and update
 * expressions written through the visitor. buildWhereSql uses literal or parameter key values from
 * the rows (buildPrimaryKeyWhere) when the inserted columns cover the primary key. Otherwise, or
 * when that throws, it falls back to generated keys, database sequences and finally per-row key
 * conditions (buildWhereFromKeys). queryTable joins that clause to the base select prefix, and
 * since generated keys are read from the passed statement, it is meant to run after the insert has
 * executed. A non-zero getRowCount makes every builder resolve parameter markers once per index
 * from 1 to that count.
 */
package com.taobao.txc.parser.insert;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.parser.struct.TableColumn;
import com.taobao.txc.parser.struct.TableMeta;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.SqlVisitor;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;
import com.vendor.sql.parser.ast.AstNode;
import com.vendor.sql.parser.ast.expression.Expression;
import com.vendor.sql.parser.ast.expression.primary.Identifier;
import com.vendor.sql.parser.ast.expression.primary.ParamMarker;
import com.vendor.sql.parser.ast.expression.primary.RowExpression;
import com.vendor.sql.parser.ast.expression.primary.literal.LiteralNull;
import com.vendor.sql.parser.ast.expression.primary.literal.LiteralNumber;
import com.vendor.sql.parser.ast.expression.primary.literal.LiteralString;
import com.vendor.sql.parser.ast.expression.query.QueryExpression;
import com.vendor.sql.parser.ast.stmt.dml.InsertStatement;
import com.vendor.sql.parser.util.Pair;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

/**
 * Acts both as the SQL builder for INSERT and as the parser visitor that literal and expression
 * nodes are handed back to through accept(this).
 */
public class InsertConditionBuilder extends BaseSqlBuilder implements SqlVisitor {
    private static final LoggerWrap logger = LoggerInit.logger;

    public InsertConditionBuilder(SqlContext context) {
        super(context);
    }

    /**
     * The context's statement is cast unchecked, so a context holding any other statement type
     * fails here with a ClassCastException.
     */
    protected InsertStatement getInsertStatement() {
        return (InsertStatement) ((SqlContext) this.getContext()).getStatement();
    }

    /**
     * Intentionally empty: the insert node is never walked as a whole; buildInsertSql reads its
     * parts directly instead.
     */
    @Override
    public void visitInsert(InsertStatement statement) {
    }

    /**
     * Emits the clauses in SQL order: modifiers, IGNORE, INTO table, optional column list, then
     * VALUES or a SELECT, then ON DUPLICATE KEY UPDATE. The table name comes from the context
     * rather than from the parsed statement.
     */
    @Override
    public String buildInsertSql() throws SQLException {
        InsertStatement insert = this.getInsertStatement();
        StringBuilder builder = this.newBuilder();
        builder.append("INSERT ");
        // DELAY appends DELAYED and falls through into UNDEF's break, so exactly one modifier
        // keyword or none is written; any other mode aborts the build.
        switch (insert.getMode()) {
            case DELAY:
                builder.append("DELAYED ");
            case UNDEF:
                break;
            case HIGH:
                builder.append("HIGH_PRIORITY ");
                break;
            case LOW:
                builder.append("LOW_PRIORITY ");
                break;
            default:
                throw new IllegalArgumentException("unknown mode for INSERT: " + insert.getMode());
        }

        if (insert.isIgnore()) {
            builder.append("IGNORE ");
        }

        builder.append("INTO ");
        builder.append(this.getContext().getTableName());
        builder.append(' ');
        // A null or empty column list writes no parentheses at all, leaving the database to take
        // values in table column order.
        List columns = insert.getColumnNames();
        if (columns != null && !columns.isEmpty()) {
            builder.append('(');
            this.appendColumnList(columns);
            builder.append(") ");
        }

        // VALUES and SELECT are exclusive: without a SELECT at least one row is required, else an
        // IllegalArgumentException stops the build.
        QueryExpression select = insert.getSelect();
        if (select == null) {
            builder.append("VALUES ");
            List rows = insert.getRows();
            if (rows == null || rows.isEmpty()) {
                throw new IllegalArgumentException("at least one row for INSERT");
            }

            this.appendValueTuples(rows, columns, builder);
        } else {
            select.accept(this);
        }

        // Each pair is a column and its new value, written as "col = expr" and separated by
        // commas, e.g. two pairs give " ON DUPLICATE KEY UPDATE a = 1, b = 2".
        List updates = insert.getDuplicateUpdates();
        if (updates != null && !updates.isEmpty()) {
            builder.append(" ON DUPLICATE KEY UPDATE ");
            boolean first = true;
            Iterator iterator = updates.iterator();

            while (iterator.hasNext()) {
                Pair pair = (Pair) iterator.next();
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }

                ((Identifier) pair.getKey()).accept(this);
                builder.append(" = ");
                ((Expression) pair.getValue()).accept(this);
            }
        }

        return builder.toString();
    }

    /**
     * Column names are required because key values are matched to columns by position; an INSERT
     * ... SELECT has no rows and ends in the IllegalArgumentException below.
     */
    @Override
    public String buildWhereSql(TxcStatement statement) throws SQLException {
        InsertStatement insert = this.getInsertStatement();
        List rows = insert.getRows();
        List columns = insert.getColumnNames();
        if (columns == null) {
            throw new SQLException("INSERT SQL [" + insert + "] without column names is not supported!");
        } else if (rows != null && !rows.isEmpty()) {
            String whereSql = null;
            // ColumnNameList turns the inserted identifiers into plain names so the table metadata
            // can check that every primary key column is among them.
            if (this.getTableMeta().containsPrimaryKey(new ColumnNameList(this, columns))) {
                try {
                    whereSql = this.buildPrimaryKeyWhere(rows, columns, statement);
                } catch (Exception e) {
                    logger.error(TxcErrCode.TxcInsertSelectByPKError, e);
                    whereSql = this.buildWhereFromKeys(rows, columns, statement);
                }
            } else {
                whereSql = this.buildWhereFromKeys(rows, columns, statement);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("whereSqlAppender:" + whereSql);
            }

            // The result always carries its own leading space and keyword, e.g. "id=5 OR id=6"
            // becomes " WHERE id=5 OR id=6", ready to append to the select prefix.
            return String.format(" WHERE %s", new Object[]{whereSql});
        } else {
            throw new IllegalArgumentException("at least one row for INSERT");
        }
    }

    /**
     * Appends the table references to the builder state and returns the table object the base
     * class holds.
     */
    @Override
    public TxcTable prepareTable(TxcStatement statement) throws SQLException {
        List tableRefs = this.getTableRefs();
        this.appendTableRefs(tableRefs);
        return this.getTxcTable();
    }

    /**
     * Reassigns the statement to the prepared query so that prepareTable works on the SELECT
     * rather than on the original insert.
     */
    @Override
    public TxcTable queryTable(TxcStatement statement) throws SQLException {
        if (logger.isDebugEnabled()) {
            Iterator iterator = this.getTableMeta().getKeyColumnMap().entrySet().iterator();

            while (iterator.hasNext()) {
                Entry entry = (Entry) iterator.next();
                logger.debug(" [" + (String) entry.getKey() + "--->" + entry.getValue() + "] ");
            }
        }

        // buildWhereSql runs before prepareStatement replaces the statement, so generated keys are
        // still read from the executed insert.
        statement = this.prepareStatement(statement, this.getSelectPrefix() + this.buildWhereSql(statement));
        this.prepareTable(statement);
        return this.getResultTable();
    }

    /**
     * Builds one row's condition as key-column equalities joined by AND. Callers join rows with
     * OR, and since AND binds tighter than OR in SQL, "a=1 AND b=2 OR a=3 AND b=4" keeps each
     * row's group intact without parentheses.
     */
    private void appendPkCondition(List<Identifier> columns, RowExpression row, int rowIndex, StringBuilder builder) throws SQLException {
        boolean first = true;
        List values = row.getValues();

        for (int index = 0; index < values.size(); ++index) {
            // Values are matched to columns by position, and the metadata lookup tries the exact
            // name first, then the lower-cased name, so "ID" still finds a column stored as "id".
            String columnName = ((Identifier) columns.get(index)).getName();
            TableColumn column = this.getTableMeta().getColumn(columnName);
            if (column == null) {
                column = (TableColumn) this.getTableMeta().getColumnsByLowerName().get(columnName.toLowerCase());
            }
            if (column.isKey()) {
                Object value = null;
                AstNode node = (AstNode) values.get(index);
                // Only number and string literals and parameter markers yield a value; NULL
                // literals, identifiers and other expressions leave it null and add no condition.
                if (node instanceof LiteralNumber) {
                    value = ((LiteralNumber) node).getNumber();
                } else if (node instanceof LiteralString) {
                    value = ((LiteralString) node).getString();
                } else if (node instanceof ParamMarker) {
                    // rowIndex selects which batch of parameters supplies the marker's value;
                    // unbatched callers pass 1.
                    value = this.evaluateValue(((ParamMarker) node).getIndex(), rowIndex);
                }

                if (value != null) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(" AND ");
                    }

                    ValueConditionWriter.appendCondition(columnName, value, builder);
                }
            }
        }

    }

    /**
     * Used when the inserted columns do not cover the key or the key path failed. It tries, in
     * order, keys reported by the driver, an Oracle or PostgreSQL sequence, and finally per-row
     * key conditions, each step running only if the builder is still unchanged.
     */
    private String buildWhereFromKeys(List<RowExpression> rows, List<Identifier> columns, TxcStatement statement) throws SQLException {
        StringBuilder builder = this.newBuilder();
        // The auto-increment column is preferred; the primary key column is the target only when
        // the table has none.
        TableColumn keyColumn = this.getTableMeta().getAutoIncrementColumn();
        if (logger.isDebugEnabled()) {
            logger.debug("Auto Increase Column: " + keyColumn);
        }

        if (keyColumn == null) {
            TableColumn pkColumn = this.getTableMeta().getPrimaryKeyColumn();
            if (logger.isDebugEnabled()) {
                logger.debug("No Auto Increase Column Recognized. Try on PK: " + pkColumn);
            }

            keyColumn = pkColumn;
        }

        // Only SQL state S1009 triggers the LAST_INSERT_ID query; any other SQLException leaves
        // keys null, so the sequence and row fallbacks take over.
        ResultSet keys = null;

        try {
            keys = statement.getStatement().getGeneratedKeys();
        } catch (SQLException e) {
            // generated keys were not requested; ask the database for the last inserted id instead
            if ("S1009".equalsIgnoreCase(e.getSQLState())) {
                keys = statement.getStatement().executeQuery("SELECT LAST_INSERT_ID()");
            }
        }

        // Comparing lengths against this mark is how each later step learns whether the previous
        // one produced any condition.
        int startLength = builder.length();
        this.appendGeneratedKeys(builder, keyColumn, keys);
        if (builder.length() == startLength) {
            logger.info("Try workaround on DbType[" + this.getDbType() + "]");
            String tableName = null;
            String sequenceName = null;
            if (TxcDbType.ORACLE == this.getDbType()) {
                tableName = this.getTableMeta().getTableName();
                // The sequence name follows a fixed pattern: for table "orders" it is
                // "seq_orders_pk", queried as "SELECT seq_orders_pk.currval FROM dual" on Oracle
                // or "SELECT CURRVAL('seq_orders_pk')" on PostgreSQL.
                sequenceName = "seq_" + tableName + "_pk";
                if (logger.isDebugEnabled()) {
                    logger.debug("Try sequence [" + sequenceName + "]");
                }

                // A separate statement on the same connection is opened and closed by
                // try-with-resources, and any Throwable is only logged, so a missing sequence
                // leaves the builder empty for the last fallback.
                try (Statement sequenceStatement = statement.getStatement().getConnection().createStatement()) {
                    keys = sequenceStatement.executeQuery("SELECT " + sequenceName + ".currval FROM dual");
                    this.appendGeneratedKeys(builder, keyColumn, keys);
                } catch (Throwable e) {
                    logger.warn("Failed to try sequence. " + e.getMessage(), e);
                }
            } else if (TxcDbType.POSTGRESQL == this.getDbType()) {
                tableName = this.getTableMeta().getTableName();
                sequenceName = "seq_" + tableName + "_pk";
                if (logger.isDebugEnabled()) {
                    logger.debug("Try sequence [" + sequenceName + "]");
                }

                try (Statement sequenceStatement = statement.getStatement().getConnection().createStatement()) {
                    keys = sequenceStatement.executeQuery("SELECT CURRVAL('" + sequenceName + "')");
                    this.appendGeneratedKeys(builder, keyColumn, keys);
                } catch (Throwable e) {
                    logger.warn("Failed to try sequence. " + e.getMessage(), e);
                }
            }
        }

        // Reached when no key could be read from the driver or a sequence; conditions are then
        // built from the key values written in the rows themselves.
        if (builder.length() == startLength) {
            logger.info("Try to SELECT by all-fields. ");
            this.appendAllFieldsCondition(builder, rows, columns);
        }

        return builder.toString();
    }

    /**
     * Appends one "column=value" per result row joined with OR, taking the value from the first
     * result column; e.g. keys 7 and 8 on column id give "id=7 OR id=8". A null column, null
     * result set or empty result set appends nothing.
     */
    private void appendGeneratedKeys(StringBuilder builder, TableColumn keyColumn, ResultSet keys) throws SQLException {
        if (keyColumn != null) {
            if (keys != null) {
                boolean first = true;

                while (keys.next()) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(" OR ");
                    }

                    builder.append(keyColumn.getColumnName());
                    builder.append("=");
                    builder.append(keys.getObject(1));
                }

            }
        }
    }

    /**
     * With no batch count each non-empty row gives one AND group; with a count only the first row
     * is used, once per batch index, e.g. a count of 3 gives three groups joined by OR, each
     * filled from that batch's parameters.
     */
    private void appendAllFieldsCondition(StringBuilder builder, List<RowExpression> rows, List<Identifier> columns) throws SQLException {
        boolean first = true;
        int rowCount = this.getRowCount();
        Iterator iterator;
        RowExpression row;
        if (rowCount == 0) {
            iterator = rows.iterator();

            while (iterator.hasNext()) {
                row = (RowExpression) iterator.next();
                if (row != null && !row.getValues().isEmpty()) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(" OR ");
                    }

                    this.appendPkCondition(columns, row, 1, builder);
                }
            }
        } else {
            row = (RowExpression) rows.get(0);

            for (int rowIndex = 1; rowIndex <= rowCount; ++rowIndex) {
                if (first) {
                    first = false;
                } else {
                    builder.append(" OR ");
                }

                this.appendPkCondition(columns, row, rowIndex, builder);
            }
        }

    }

    /**
     * Writes the row tuples after VALUES. Without a batch count the rows are rendered as parsed;
     * with one, the whole row list is repeated for each batch index, and parameter markers are
     * replaced by literal values.
     */
    private void appendValueTuples(List<RowExpression> rows, List<Identifier> columns, StringBuilder builder) throws SQLException {
        int rowCount = this.getRowCount();
        Iterator iterator;
        if (rowCount == 0) {
            iterator = rows.iterator();

            // Tuples in this branch are separated by ", ", like the batched branch.
            while (iterator.hasNext()) {
                RowExpression row = (RowExpression) iterator.next();
                builder.append('(');
                List values = row.getValues();
                boolean first = true;

                for (int index = 0; index < values.size(); ++index) {
                    AstNode node = (AstNode) values.get(index);
                    if (first) {
                        first = false;
                    } else {
                        builder.append(", ");
                    }

                    node.accept(this);
                }

                builder.append(')');
                if (iterator.hasNext()) {
                    builder.append(", ");
                }
            }
        } else {
            // firstRow spans all batches, so separators fall between every tuple, e.g. one row
            // "(?, 'a')" with a count of 2 gives "(v1, 'a'), (v2, 'a')".
            boolean firstRow = true;

            for (int rowIndex = 1; rowIndex <= rowCount; ++rowIndex) {
                iterator = rows.iterator();

                while (iterator.hasNext()) {
                    RowExpression row = (RowExpression) iterator.next();
                    if (firstRow) {
                        firstRow = false;
                    } else {
                        builder.append(", ");
                    }
                    builder.append('(');
                    List values = row.getValues();
                    boolean first = true;

                    for (int index = 0; index < values.size(); ++index) {
                        AstNode node = (AstNode) values.get(index);
                        if (first) {
                            first = false;
                        } else {
                            builder.append(", ");
                        }

                        // Only markers are resolved per batch; literals and other expressions go
                        // through the visitor unchanged in every repetition.
                        if (node instanceof ParamMarker) {
                            this.appendValueLiteral(this.evaluateValue(((ParamMarker) node).getIndex(), rowIndex), builder);
                        } else {
                            node.accept(this);
                        }
                    }

                    builder.append(')');
                }
            }
        }

    }

    /**
     * Renders a Java value as an SQL literal: null or the NullValue marker become NULL, numbers
     * and booleans are written bare, and everything else is quoted.
     */
    private void appendValueLiteral(Object value, StringBuilder builder) {
        if (value == null || value instanceof NullValue) {
            builder.append("NULL");
            return;
        }

        if (value instanceof Number || value instanceof Boolean) {
            builder.append(value);
            return;
        }

        // Single quotes are always doubled; backslashes are doubled too except on Oracle and
        // PostgreSQL, e.g. it's\ becomes 'it''s\\' there but 'it''s\' on those two databases.
        boolean escapeBackslash = TxcDbType.ORACLE != this.getDbType() && TxcDbType.POSTGRESQL != this.getDbType();
        String text = value.toString();
        builder.append('\'');
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\'') {
                builder.append("''");
            } else if (c == '\\' && escapeBackslash) {
                builder.append("\\\\");
            } else {
                builder.append(c);
            }
        }
        builder.append('\'');
    }

    /**
     * SneakyThrows lets the SQLExceptions from metadata and generated-key access escape without a
     * throws clause; buildWhereSql catches them all the same.
     */
    @SneakyThrows
    protected String buildPrimaryKeyWhere(List<RowExpression> rows, List<Identifier> columns, TxcStatement statement) {
        StringBuilder builder = this.newBuilder();
        int rowCount = this.getRowCount();
        boolean first = true;
        boolean needGeneratedKeys = false;
        String generatedColumn = null;
        Iterator iterator;
        RowExpression row;
        List values;
        // The unbatched branch reads literal values only and qualifies each column with the table
        // name, e.g. "orders.id"; the batched branch also evaluates parameter markers and uses the
        // bare column name.
        if (rowCount == 0) {
            iterator = rows.iterator();

            while (iterator.hasNext()) {
                row = (RowExpression) iterator.next();
                if (row != null && !row.getValues().isEmpty()) {
                    values = row.getValues();

                    for (int index = 0; index < values.size(); ++index) {
                        String columnName = ((Identifier) columns.get(index)).getName();
                        TableMeta tableMeta = this.getTableMeta();
                        Map pkNames = tableMeta.getPkNames();
                        TableColumn column = tableMeta.getColumn(columnName);
                        // Falls back to a case-insensitive lookup, as the batched branch below does.
                        if (column == null) {
                            column = (TableColumn) tableMeta.getColumnsByLowerName().get(columnName.toLowerCase());
                        }

                        if (column.isKey()) {
                            String tableName = tableMeta.getTableName();
                            // Key names are upper-cased before the pkNames lookup, so the lookup
                            // works only if that map is keyed in upper case.
                            String pkName = column.getColumnName().toUpperCase();
                            if (pkNames.get(pkName) != null) {
                                Object value = null;
                                AstNode node = (AstNode) values.get(index);
                                if (node instanceof LiteralNumber) {
                                    value = ((LiteralNumber) node).getNumber();
                                    // value.equals(0) compares against an Integer zero, so a zero
                                    // literal counts only when the parser returns it as an
                                    // Integer.
                                    if (value != null && value.equals(0)) {
                                        // a zero into an auto-increment key lets the database generate the key
                                        String autoIncrement = column.getAutoIncrementFlag();
                                        if (autoIncrement != null && (autoIncrement.charAt(0) == 'Y' || autoIncrement.charAt(0) == 'y')) {
                                            value = null;
                                            needGeneratedKeys = true;
                                            generatedColumn = pkName;
                                        }
                                    }
                                } else if (node instanceof LiteralString) {
                                    value = ((LiteralString) node).getString();
                                } else if (node instanceof LiteralNull) {
                                    value = NullValue.getInstance();
                                    // numeric JDBC types: a NULL key is generated by the database
                                    switch (column.getJdbcType()) {
                                        case -6:
                                        case -5:
                                        case 2:
                                        case 4:
                                        case 5:
                                            value = null;
                                            needGeneratedKeys = true;
                                            generatedColumn = pkName;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Any key expression other than these literals must be a
                                    // generated identifier; anything else throws, which makes
                                    // buildWhereSql switch to its fallback.
                                    if (!(node instanceof Identifier) || !((Identifier) node).isGenerated()) {
                                        throw new SQLException("type of pk is:" + node.toString());
                                    }

                                    needGeneratedKeys = true;
                                    generatedColumn = pkName;
                                }

                                String qualifiedName = String.format("%s.%s", tableName, columnName);
                                if (value != null) {
                                    if (first) {
                                        first = false;
                                    } else {
                                        builder.append(" OR ");
                                    }

                                    ValueConditionWriter.appendCondition(qualifiedName, value, builder);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Every parsed row is repeated for every batch index from 1 to the count, so literal
            // key values may be appended once per batch.
            iterator = rows.iterator();

            while (iterator.hasNext()) {
                row = (RowExpression) iterator.next();

                for (int rowIndex = 1; rowIndex <= rowCount; ++rowIndex) {
                    values = row.getValues();

                    for (int index = 0; index < values.size(); ++index) {
                        String columnName = ((Identifier) columns.get(index)).getName();
                        TableMeta tableMeta = this.getTableMeta();
                        Map pkNames = tableMeta.getPkNames();
                        TableColumn column = tableMeta.getColumn(columnName);
                        if (column == null) {
                            column = (TableColumn) tableMeta.getColumnsByLowerName().get(columnName.toLowerCase());
                        }
                        if (column.isKey()) {
                            String pkName = column.getColumnName().toUpperCase();
                            if (pkNames.get(pkName) != null) {
                                Object value = null;
                                AstNode node = (AstNode) values.get(index);
                                if (node instanceof LiteralNumber) {
                                    value = ((LiteralNumber) node).getNumber();
                                } else if (node instanceof LiteralString) {
                                    value = ((LiteralString) node).getString();
                                } else if (node instanceof LiteralNull) {
                                    value = NullValue.getInstance();
                                } else if (node instanceof Identifier && ((Identifier) node).isGenerated()) {
                                    needGeneratedKeys = true;
                                    generatedColumn = pkName;
                                } else if (node instanceof ParamMarker) {
                                    value = this.evaluateValue(((ParamMarker) node).getIndex(), rowIndex);
                                }

                                // The NULL and zero checks run after parameter evaluation here, so
                                // a bound zero or NullValue is treated like the literal form; the
                                // zero test uses longValue, accepting any Number type.
                                if (value != null && value == NullValue.getInstance()) {
                                    // numeric JDBC types: a NULL key is generated by the database
                                    switch (column.getJdbcType()) {
                                        case -6:
                                        case -5:
                                        case 2:
                                        case 4:
                                        case 5:
                                            value = null;
                                            needGeneratedKeys = true;
                                            generatedColumn = pkName;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (value != null && value instanceof Number && ((Number) value).longValue() == 0L) {
                                    // a zero into an auto-increment key lets the database generate the key
                                    String autoIncrement = column.getAutoIncrementFlag();
                                    if (autoIncrement != null && (autoIncrement.charAt(0) == 'Y' || autoIncrement.charAt(0) == 'y')) {
                                        value = null;
                                        needGeneratedKeys = true;
                                        generatedColumn = pkName;
                                    }
                                }

                                if (value != null) {
                                    if (first) {
                                        first = false;
                                    } else {
                                        builder.append(" OR ");
                                    }

                                    ValueConditionWriter.appendCondition(columnName, value, builder);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only the last generated column seen is used, and its keys are appended with OR after any
        // literal conditions, continuing the same separator flag.
        if (needGeneratedKeys) {
            ResultSet generatedKeys = statement.getGeneratedKeys();
            // Without a key result set or a recorded column, no condition for the generated rows
            // can be built, so this throws and buildWhereSql falls back.
            if (generatedKeys == null || StringUtils.isEmpty(generatedColumn)) {
                throw new IllegalArgumentException("pk is not generated id or pk column is invalid " + generatedColumn);
            }

            int keyCount = 0;

            while (generatedKeys.next()) {
                if (first) {
                    first = false;
                } else {
                    builder.append(" OR ");
                }

                builder.append(generatedColumn);
                builder.append("=");
                builder.append(generatedKeys.getObject(1));
                ++keyCount;
            }

            // The result set is closed before the zero-count check so it is released even when
            // that check throws.
            generatedKeys.close();
            if (keyCount == 0) {
                throw new IllegalArgumentException("pk is not generated id " + generatedColumn);
            }
        }

        // Can be empty when no key value was found and no key was generated; the caller still
        // wraps it in " WHERE ".
        return builder.toString();
    }

}
