/*
 * Builds the WHERE tail used to read the rows that an INSERT ... ON DUPLICATE KEY UPDATE may
 * overwrite, by matching the key values it inserts. buildImageSql checks the column list and rows.
 * It then uses buildPrimaryKeyWhere when the columns contain the primary key, buildWhereFromKeys
 * when they contain a union key, and fails otherwise. buildWhereFromKeys reads literal values when
 * the statement has no parameters and per-index parameter values otherwise, joining one condition
 * per usable key value with OR.
 */
package com.taobao.txc.parser.insert;

import com.a.a.a.a.a_2;
import com.a.a.a.a.a.f.d;
import com.a.a.a.a.a.f.g;
import com.a.a.a.a.a.f.j;
import com.a.a.a.a.a.f.c.h;
import com.taobao.txc.parser.sqlimage.api.InsertStatementParser;
import com.taobao.txc.parser.struct.TableColumn;
import com.taobao.txc.parser.struct.TableMeta;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * 专用于解决Insert on duplicate key update的情况
 */
public class InsertOnDuplicateParser extends InsertConditionBuilder implements
	InsertStatementParser {

    public InsertOnDuplicateParser(SqlStatement context) {
	super(context);
    }

    @Override
    public String buildImageSql(TxcStatement stmt) throws SQLException {
	com.a.a.a.a.c.c.d insert = getInsertStatement();
	List<j> rowValues = insert.c();
	List<d> columns = insert.b();
	// A column list is required because each value is matched to its column by position.
	if (columns == null)
	    throw new SQLException("INSERT SQL [" + insert + "]"
		    + " without column names is not " + "supported!");
	if (rowValues == null || rowValues.isEmpty())
	    throw new IllegalArgumentException(
		    "at least one row for INSERT");
	String whereCond = null;

	ColumnNameList2 cols = new ColumnNameList2(this, columns);
	if (getTableMeta().containsPrimaryKey(cols)) {
	    whereCond = buildPrimaryKeyWhere(rowValues, columns, stmt);
	} else if (getTableMeta().containsUnionKey(cols)) {
	    whereCond = buildWhereFromKeys(rowValues, columns, stmt);
	} else {
	    throw new SQLException("INSERT ON DUPLICATE KEY "
		    + "is not supported without offering primary/union key");
	}
	// When no key value is usable, the tail is " WHERE 1 = 0", which no row meets, so the image
	// read returns nothing instead of the whole table.
	if (whereCond == null || whereCond.isEmpty())
	    return " WHERE 1 = 0";
	return String.format(" WHERE %s", whereCond);
    }

    /**
     * prevKeyName lives across all rows and parameter indexes, so every key column used in the
     * statement must belong to one and the same key, or a SQLException is thrown.
     */
    protected String buildWhereFromKeys(List<j> rowValues,
	    List<d> columns, TxcStatement stmt) throws SQLException {
	StringBuilder whereSqlAppender = resetBuilder();
	boolean isFirstCondition = true;
	int paramCount = getParamCount();
	String prevKeyName = null;
	// Without parameters only literal values count, and rows that are null or empty are skipped.
	if (paramCount == 0) {
	    for (j row : rowValues) {
		if (row == null || row.b().isEmpty())
		    continue;
		List<a_2> data = row.b();

		/* columns和data具有相同的size */

		for (int i = 0; i < data.size(); i++) {
		    /* 查看当前列是否是所要求的主键 */
		    String colName = columns.get(i).f();
		    TableMeta tableMeta = getTableMeta();
		    Map<String, TableColumn> uks = tableMeta.getKeyMap();
		    // Looks the column up by its name as written, then by its lower-cased name in
		    // getColumns().
		    TableColumn column = tableMeta.getColumn(colName);
		    if (column == null) {
			column = (TableColumn) tableMeta.getColumns().get(
				colName.toLowerCase());
		    }
		    if (column.isKeyColumn()) {
			/* 找出了主键所对应的行，拼凑出主键对应的字段 */
			String tableName = tableMeta.getTableName();
			String colKeyname = column.getKeyName().toUpperCase();

			TableColumn index_column = uks.get(colKeyname);
			// A key column whose upper-cased key name is not in getKeyMap adds no condition.
			if (index_column == null) {
			    continue;
			}

			/* 目前不支持一个column，同时拥有多个UK */
			if (prevKeyName != null
				&& !colKeyname.equalsIgnoreCase(prevKeyName)) {
			    StringBuilder sb = new StringBuilder();
			    sb.append("Multi UKs in INSERT ON DUPLICATE KEY UPDATE is NOT support! [");
			    sb.append(colKeyname);
			    sb.append(" AND ");
			    sb.append(prevKeyName);
			    sb.append("]");
			    throw new SQLException(sb.toString());
			}
			prevKeyName = colKeyname;

			a_2 val = data.get(i);
			Object data4UK = null;
			// An h value gives b(), an i value gives c(), and a g value gives NullValue. Any other
			// class throws here, while the parameter branch below just skips it.
			if (val instanceof h) {
			    data4UK = ((h) val).b();
			} else if (val instanceof com.a.a.a.a.a.f.c.i) {
			    data4UK = ((com.a.a.a.a.a.f.c.i) val).c();
			} else if (val instanceof com.a.a.a.a.a.f.c.g) {
			    data4UK = NullValue.getInstance();
			    // NullValue on an integer-like type such as INTEGER or BIGINT becomes null, so
			    // that column adds no condition; other types keep NullValue as the operand.
			    switch (column.getSqlType()) {
			    case Types.TINYINT:
			    case Types.BIGINT:
			    case Types.NUMERIC:
			    case Types.INTEGER:
			    case Types.SMALLINT:
				data4UK = null;
				break;
			    default:
			    }
			} else {
			    throw new SQLException("type of UK is:"
				    + val.toString());
			}
			// This branch qualifies the column with the table name, e.g. t.id; the parameter
			// branch uses the bare column name.
			String fullColName = String.format("%s.%s", tableName,
				colName);
			if (data4UK == null) {
			    continue;
			}
			if (isFirstCondition)
			    isFirstCondition = false;
			else
			    whereSqlAppender.append(" OR ");
			ValueConditionWriter.appendAssignment(fullColName,
				data4UK, whereSqlAppender);
		    }
		}
	    }
	} else {
	    for (j row : rowValues) {
		// Each row is scanned once per parameter index from 1 to paramCount. Example: with
		// paramCount 2 and one key column filled through getParamValue, the row yields up to two
		// conditions, one per index, joined by OR.
		for (int param = 1; param <= paramCount; param++) {
		    List<a_2> data = row.b();
		    for (int i = 0; i < data.size(); i++) {
			/* 查看当前列是否是所要求的主键 */
			String colName = columns.get(i).f();
			TableMeta tableMeta = getTableMeta();
			Map<String, TableColumn> uks = tableMeta.getKeyMap();
			TableColumn column = tableMeta.getColumn(colName);
			if (column == null) {
			    column = (TableColumn) tableMeta.getColumns().get(
				    colName.toLowerCase());
			}
			if (column.isKeyColumn()) {
			    /*
			     * 找出了主键所对应的行，拼凑出主键对应的字段
			     */
			    String colKeyName = column.getKeyName()
				    .toUpperCase();

			    TableColumn index_column = uks.get(colKeyName);
			    if (index_column == null) {
				continue;
			    }

			    /* 目前不支持一个column，同时拥有多个UK */
			    if (prevKeyName != null
				    && !colKeyName
					    .equalsIgnoreCase(prevKeyName)) {
				StringBuilder sb = new StringBuilder();
				sb.append("Multi UKs in INSERT ON DUPLICATE KEY UPDATE is NOT support! [");
				sb.append(colKeyName);
				sb.append(" AND ");
				sb.append(prevKeyName);
				sb.append("]");
				throw new SQLException(sb.toString());
			    }
			    prevKeyName = colKeyName;
			    a_2 val = data.get(i);
			    Object data4UK = null;
			    if (val instanceof h) {
				data4UK = ((h) val).b();
			    } else if (val instanceof com.a.a.a.a.a.f.c.i) {
				data4UK = ((com.a.a.a.a.a.f.c.i) val)
					.c();
			    } else if (val instanceof com.a.a.a.a.a.f.c.g) {
				data4UK = NullValue.getInstance();
			    } else if (val instanceof g) {
				g pval = (g) val;
				// The operand is getParamValue for this value's b() and the current parameter
				// index.
				data4UK = getParamValue(pval.b(), param);
			    }
			    if (data4UK != null
				    && data4UK == NullValue.getInstance()) {
				switch (column.getSqlType()) {
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.NUMERIC:
				case Types.INTEGER:
				case Types.SMALLINT:
				    data4UK = null;
				    break;
				default:
				}
			    } else if (data4UK != null
				    && data4UK instanceof Number) {
				/*
				 * 这里的逻辑主要是允许name列为false/null
				 */
				Number t = (Number) data4UK;
				// A zero number is dropped when getNullable() starts with Y or y; for example,
				// value 0 on such a column adds no condition.
				if (t.longValue() == 0) {
				    String def = column.getNullable();
				    if (def != null
					    && (def.charAt(0) == 'Y' || def
						    .charAt(0) == 'y')) {
					data4UK = null;
				    }
				}
			    }
			    if (data4UK == null) {
				continue;
			    }
			    // OR goes before every condition except the first, whichever row, column or
			    // parameter index it comes from.
			    if (isFirstCondition)
				isFirstCondition = false;
			    else
				whereSqlAppender.append(" OR ");
			    ValueConditionWriter.appendAssignment(colName,
				    data4UK, whereSqlAppender);
			}
		    }
		}
	    }
	}
	return whereSqlAppender.toString();
    }

}
