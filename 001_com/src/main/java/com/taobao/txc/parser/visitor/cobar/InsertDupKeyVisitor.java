/*
 * Builds the " WHERE ..." predicate that selects the rows an INSERT ... ON DUPLICATE KEY UPDATE
 * may overwrite, so their prior state can be read as the front image. The inserted column names
 * are upper-cased and checked against the table metadata. If they cover the primary key,
 * selectByPK builds the predicate; otherwise, if they cover a unique key, selectByUK builds it
 * from the unique-key values of every inserted row. Either way, each inserted row contributes one
 * parenthesised group, and the groups are joined with OR.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNull;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.taobao.txc.parser.insert.NullValue;
import com.taobao.txc.parser.struct.TxcColumnMeta;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcInsertDupKeyVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InsertDupKeyVisitor extends InsertVisitor implements ITxcInsertDupKeyVisitor {

    public InsertDupKeyVisitor(TxcAstNode stmt) {
        super(stmt);
    }

    /*
     * 1. 包含主键的，直接按照主键生成查询条件。
     * 2. 不包含主键的，UK上生成查询条件。
     *
     */
    @Override
    public String getWhereCondition(ITxcStatement st) throws SQLException {
        // The visitor's node is always treated as an insert statement here; the cast fails for any
        // other statement.
        DMLInsertStatement node = (DMLInsertStatement) thisVisitor();
        List<RowExpression> rows = node.getRowList();
        final List<Identifier> cols = node.getColumnNameList();
        // Without an explicit column list, values cannot be matched to key columns by position, so
        // such inserts are rejected.
        if (cols == null) {
            throw new SQLException("INSERT SQL [" + node + "] without column names is not supported!");
        }
        if (rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("at least one row for INSERT");
        }
        String whereContition = null;
        // 检查是否包含主键
        ArrayList<String> relatedCols = new ArrayList<String>() {
            {
                for (Identifier col : cols) {
                    add(col.getIdTextUpUnescape());
                }
            }
        };
        if (getTableMeta().isContainsPriKey(relatedCols)) {
            // 按主键生成查询条件
            whereContition = this.selectByPK(rows, cols, st);
        } else if (getTableMeta().isContainsUnionKey(relatedCols)) {
            // 按UK生成查询条件
            whereContition = this.selectByUK(rows, cols, st);
        } else {
            throw new SQLException("INSERT ON DUPLICATE KEY is not supported without offering primary/union key");
        }
        // Both builders return only the predicate body; the " WHERE " prefix is added once here.
        whereContition = String.format(" WHERE %s", whereContition);
        return whereContition;
    }

    protected String selectByUK(List<RowExpression> rows, List<Identifier> cols, ITxcStatement st) throws SQLException {
        // Writes into the cleared visitor output buffer, so the printed insert text is lost once
        // this runs.
        StringBuilder appender = getNullSqlAppenderBuilder();
        // 0 means a plain statement: every value must be a literal. A positive count means a
        // prepared statement, whose markers are resolved once for each bound parameter row.
        int lineNum = getParaRow();
        boolean bOrFlag = true;
        TxcTableMeta tableMeta = getTableMeta();
        Map<String, TxcColumnMeta> index = tableMeta.getUnionKeyMap();
        // Plain-statement branch: one condition group per VALUES row. Rows that are null or have
        // no expressions add no group.
        if (lineNum == 0) {
            for (RowExpression row : rows) {
                if (row != null && !row.getRowExprList().isEmpty()) {
                    List<Expression> args = row.getRowExprList();
                    StringBuilder ukCondition = new StringBuilder("(");
                    boolean ukConditionFirstFlag = true;
                    for (int i = 0; i < args.size(); i++) {
                        // 引号文本
                        String attrName = cols.get(i).getIdTextUpUnescape();
                        TxcColumnMeta colMeta = tableMeta.getColumnMeta(attrName);
                        if (colMeta == null) {
                            // Falls back to a lower-case lookup in the full column map when the
                            // upper-case name is not found directly.
                            colMeta = tableMeta.getAllColumns().get(attrName.toLowerCase());
                        }
                        if (colMeta.isCommonType()) {
                            String tableName = tableMeta.getTableName();
                            String colName = colMeta.getColumnName().toUpperCase();
                            // Only unique-key columns contribute terms; other inserted columns are
                            // skipped.
                            if (index.get(colName) != null) {
                                Object value = null;
                                ASTNode arg = args.get(i);
                                if (arg instanceof LiteralNumber) {
                                    LiteralNumber pNumber = (LiteralNumber) arg;
                                    value = pNumber.getNumber();
                                } else if (arg instanceof LiteralString) {
                                    LiteralString pString = (LiteralString) arg;
                                    value = pString.getString();
                                } else if (arg instanceof LiteralNull) {
                                    value = NullValue.getInstance();
                                    int dataType = colMeta.getDataType();
                                    // A NULL in a numeric key column contributes no term. In any
                                    // other type, it is kept as the NullValue marker and appended
                                    // like any other value.
                                    switch (dataType) {
                                        case Types.INTEGER:
                                        case Types.BIGINT:
                                        case Types.SMALLINT:
                                        case Types.TINYINT:
                                        case Types.NUMERIC:
                                            value = null;
                                            break;
                                        default:
                                            value = NullValue.getInstance();
                                    }
                                } else {
                                    // 不应该落入这个条件内，所以作抛错处理
                                    throw new SQLException("type of UK is:" + arg.toString());
                                }
                                // Terms are qualified with the table name, e.g. "T.CODE".
                                attrName = String.format("%s.%s", tableName, attrName);
                                // A null value adds no term, so a row with every key value left
                                // out matches nothing.
                                if (value != null) {
                                    if (ukConditionFirstFlag) {
                                        ukConditionFirstFlag = false;
                                    } else {
                                        ukCondition.append(" AND ");
                                    }
                                    TxcObjectWapper.appendParamMarkerObject(attrName, value, ukCondition);
                                }
                            } // end if
                        } // end if
                    } // end for
                    // Example: VALUES (1, NULL) with a numeric unique key as the second column
                    // adds no term, so the group becomes "(1=0)" and that row selects nothing.
                    // Each later row is added after " OR ".
                    if (ukConditionFirstFlag) {
                        ukCondition.append("1=0");
                    }
                    ukCondition.append(")");
                    if (bOrFlag) {
                        bOrFlag = false;
                    } else {
                        appender.append(" OR ");
                    }
                    appender.append(ukCondition);
                } // end if
            } // end for
        } // end if
        else {
            // Prepared branch: each VALUES row is expanded once for each parameter row j from 1 to
            // lineNum. Example: one row "(?, ?)" with 3 bound rows gives three OR-joined groups,
            // each using the values bound in row j.
            for (RowExpression row : rows) {
                for (int j = 1; j <= lineNum; j++) {
                    List<Expression> args = row.getRowExprList();
                    StringBuilder ukCondition = new StringBuilder("(");
                    boolean ukConditionFirstFlag = true;
                    for (int i = 0; i < args.size(); i++) {
                        // 引号文本
                        String attrName = cols.get(i).getIdTextUpUnescape();
                        TxcColumnMeta colMeta = tableMeta.getColumnMeta(attrName);
                        if (colMeta == null) {
                            colMeta = tableMeta.getAllColumns().get(attrName.toLowerCase());
                        }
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
                                } else if (arg instanceof LiteralNull) {
                                    // Unlike the plain branch, another expression type here leaves
                                    // value null and simply adds no term.
                                    value = NullValue.getInstance();
                                } else if (arg instanceof ParamMarker) {
                                    ParamMarker pMarker = (ParamMarker) arg;
                                    int pMarkerIndex = pMarker.getParamIndex();
                                    // Marker values come from parameter row j, not always from the
                                    // first row.
                                    value = this.getParameterValue(pMarkerIndex, j);
                                }
                                // A NULL, whether literal or bound as the NullValue marker, is
                                // dropped only for numeric key types; for other types the marker
                                // stays and is appended.
                                if (value != null && value == NullValue.getInstance()) {
                                    int dataType = colMeta.getDataType();
                                    switch (dataType) {
                                        case Types.INTEGER:
                                        case Types.BIGINT:
                                        case Types.SMALLINT:
                                        case Types.TINYINT:
                                        case Types.NUMERIC:
                                            value = null;
                                            break;
                                        default:
                                            // We Use 'NULL' instead to do the check,
                                            // If it's Other Type 'NULL' should Not be the legel value.
                                    }
                                } else if (value != null && value instanceof Number && ((Number) value).longValue()
                                        == 0) {
                                    String autoIncrement = colMeta.getIsAutoincrement();
                                    if (autoIncrement != null && (autoIncrement.charAt(0) == 'Y' || autoIncrement
                                            .charAt(0) == 'y')) {
                                        value = null;
                                    }
                                }
                                if (value != null) {
                                    if (ukConditionFirstFlag) {
                                        ukConditionFirstFlag = false;
                                    } else {
                                        ukCondition.append(" AND ");
                                    }
                                    TxcObjectWapper.appendParamMarkerObject(attrName, value, ukCondition);
                                }
                            } // end if
                        } // end if
                    } // end for
                    // A parameter row with no usable key value becomes "(1=0)", keeping the OR
                    // chain well formed while matching nothing.
                    if (ukConditionFirstFlag) {
                        ukCondition.append("1=0");
                    }
                    ukCondition.append(")");
                    if (bOrFlag) {
                        bOrFlag = false;
                    } else {
                        appender.append(" OR ");
                    }
                    appender.append(ukCondition);
                } // end for
            } // end for
        } // end else
        return appender.toString();
    }

}
