/*
 * Base for parsers that capture the rows a SQL statement touches, before and after it runs. The
 * caller first sets the statement context and the connection. fetchFrontImage and fetchRearImage
 * then build a fresh table from the loaded table metadata and let it load its rows through the
 * statement's connection. buildWhereClause turns an image's rows back into a primary-key
 * condition, and buildSelectSql produces the matching SELECT column list and table name.
 * getTableMeta reloads metadata through TableMetaLoader from the result context on every call, so
 * setResultContext must come before any image, select or where-clause work.
 */
package com.taobao.txc.parser.sqlimage;

import com.a.a.a.b.a.b.K;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.sqlimage.api.StatementParser;
import com.taobao.txc.parser.insert.ValueConditionWriter;
import com.taobao.txc.parser.sqlimage.meta.TableMetaLoader;
import com.taobao.txc.parser.struct.TableColumn;
import com.taobao.txc.parser.struct.TableMeta;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.util.InClauseBuilder;
import com.taobao.txc.resourcemanager.ResourceManagerConfig;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.Callback;
import com.taobao.txc.resourcemanager.jdbc.api.TxcPreparedStatement;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Lombok;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractImageParser extends K
		implements StatementParser, Callback {
	private static final LoggerWrap log = LoggerInit.logger;

	/**
	 * Only setWhereClause stores this value; buildWhereClause returns its text without saving it
	 * here.
	 */
	private String whereClause = null;
	/**
	 * Both images start as empty tables and are replaced only through the setters; the fetch
	 * methods return new tables without storing them.
	 */
	private TxcTable frontImage = new TxcTable();
	private TxcTable rearImage = new TxcTable();
	private TxcStatement resultContext = null;
	/**
	 * Row count above which buildWhereClause tries a single IN list; at exactly 1000 rows the
	 * OR-joined form is still used.
	 */
	private static int maxPkBatch = 1000;
	private TxcDbType connection;

	public TxcDbType getConnection() {
		return connection;
	}

	@Override
	public void setConnection(TxcDbType connection) {
		this.connection = connection;
	}

	public TxcStatement getResultContext() {
		return resultContext;
	}

	@Override
	public void setResultContext(TxcStatement resultContext) {
		this.resultContext = resultContext;
	}

	/**
	 * Only a prepared statement has bound parameters; for any other context, including a null one,
	 * every index throws SQLException.
	 */
	public Object getParamValue(int paraIndex, int valueIndex)
			throws SQLException {
		TxcStatement stmt = getResultContext();
		if (stmt instanceof TxcPreparedStatement) {
			return ((TxcPreparedStatement) stmt).getParamValue(paraIndex,
					valueIndex);
		} else {
			throw new SQLException("param invalid paraIndex:" + paraIndex
					+ " valueIndex:" + valueIndex);
		}
	}

	/**
	 * A null context fails the instanceof test too, so both plain statements and an unset context
	 * report 0 parameters.
	 */
	public int getParamCount() throws SQLException {
		if (getResultContext() instanceof TxcPreparedStatement) {
			return ((TxcPreparedStatement) getResultContext()).getParamCount();
		} else {
			return 0;
		}
	}

	public AbstractImageParser() {
		super(new StringBuilder());
	}

	/**
	 * Each call loads the table metadata again through createTable, then lets the new table query
	 * its rows for the given transaction id.
	 */
	private TxcTable loadTable(TxcStatement stmt, String txid)
			throws SQLException {
		TxcTable table = createTable();
		table.load(stmt.getTxcConnection(), txid);
		return table;
	}

	@Override
	public TxcTable fetchFrontImage(TxcStatement stmt, String txid)
			throws SQLException {
		// The finally block logs even when loading throws; the front and rear methods differ only
		// in their log tag.
		try {
			return loadTable(stmt, txid);
		} finally {
			log.info(String.format("[get front image] [%d] [%s] [%s]",
					TxcContext.getTransactionId(), txid, stmt.getSqlKey()));
		}
	}

	@Override
	public TxcTable fetchRearImage(TxcStatement stmt, String txid)
			throws SQLException {
		try {
			return loadTable(stmt, txid);
		} finally {
			log.info(String.format("[get rear image] [%d] [%s] [%s]",
					TxcContext.getTransactionId(), txid, stmt.getSqlKey()));
		}
	}

	@Override
	public void setFrontImage(TxcTable frontImage) {
		this.frontImage = frontImage;
	}

	@Override
	public void setRearImage(TxcTable rearImage) {
		this.rearImage = rearImage;
	}

	@Override
	public TxcTable getFrontImage() {
		return frontImage;
	}

	@Override
	public TxcTable getRearImage() {
		return rearImage;
	}

	@Override
	public String getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	@Override
	public String buildWhereClause(TxcTable image) {
		// Any failure, including the checked SQLException below, is rethrown unchanged through
		// sneakyThrow, although the method declares no checked exception.
		try {
			StringBuilder whereAppender = new StringBuilder();
			Map<String, TableColumn> priKeyMap = getTableMeta().getPrimaryKeyMap();
			// A table without a primary key cannot be matched row by row, so it is rejected before
			// any text is built.
			if (priKeyMap.size() <= 0) {
				throw new SQLException("table[" + getTableMeta().getTableName()
						+ "] should has prikey, contact DBA please.");
			}

			List<TxcLine> lines = image.getLines();
			// An image with no lines yields an empty string with no WHERE keyword.
			if (lines.size() > 0) {
				whereAppender.append(" WHERE ");
			}

			boolean pkInClause = false;
			String pk = null;
			TableColumn pkColumn = null;
			// For example, 1500 rows whose first key column is BIGINT take the IN-list path. Only
			// the first key in the map's iteration order is used, so a composite key is narrowed
			// to that one column, and a non-integer first key falls back to the OR form.
			if (lines.size() > maxPkBatch) {// 如果s超过阀值，
				Iterator<String> it = priKeyMap.keySet().iterator();
				if (it.hasNext()) {
					// 只要第一个主键来优化
					pk = it.next();
					if (!StringUtils.isEmpty(pk)) {
						pkColumn = priKeyMap.get(pk);
						int sqlType = pkColumn.getDataType();
						if (sqlType == java.sql.Types.BIGINT
								|| sqlType == java.sql.Types.TINYINT
								|| sqlType == java.sql.Types.INTEGER
								|| sqlType == java.sql.Types.SMALLINT)
							pkInClause = true;
					}
				}
			}
			if (pkInClause) {
				InClauseBuilder pkInAppender = new InClauseBuilder(
						pk.toUpperCase());
				for (int i = 0; i < lines.size(); i++) {
					List<TxcField> fields = lines.get(i).getFields();
					if (fields != null)
						appendPrimaryKey(pk, pkColumn, fields, pkInAppender);
				}
				whereAppender.append(pkInAppender.toString());
			} else {
				// Rows whose field list is null are skipped, and OR is written only between rows
				// that were appended. Two rows keyed by id give "id=<value> OR id=<value>".
				// Because AND binds tighter than OR in SQL, each row's AND group stays separate
				// without parentheses.
				boolean firstCondition = true;
				for (int i = 0; i < lines.size(); i++) {
					List<TxcField> fields = lines.get(i).getFields();
					if (fields != null) {
						if (firstCondition) {
							firstCondition = false;
						} else {
							whereAppender.append(" OR ");
						}
						appendEqualityConditions(priKeyMap, fields,
								whereAppender);
					}
				}
			}
			return whereAppender.toString();
		} catch (Throwable e) {
			throw Lombok.sneakyThrow(e);
		}
	}

	// 将主键值加入IN条件，只支持整数类型主键
	private void appendPrimaryKey(String pk, TableColumn pkColumn,
			List<TxcField> fields, InClauseBuilder pkInAppender) {
		// Takes the first field whose name matches the key column case-insensitively and adds its
		// value as a long. A non-numeric value throws TxcException, and a row without that field
		// contributes nothing.
		for (int i = 0; i < fields.size(); i++) {
			TxcField field = fields.get(i);
			if (pk.equalsIgnoreCase(field.getName())) {
				int sqlType = pkColumn.getDataType();
				if (sqlType == java.sql.Types.BIGINT
						|| sqlType == java.sql.Types.SMALLINT
						|| sqlType == java.sql.Types.TINYINT
						|| sqlType == java.sql.Types.INTEGER) {
					if (field.getValue() != null
							&& (field.getValue() instanceof Number)) {
						pkInAppender.addValue(((Number) field
								.getValue()).longValue());
					} else {
						throw new TxcException(
								String.format(
										"failed to merge pk type=%d, field.name=%s, field.value.type=%s, field.value=%s",
										sqlType, field.getName()
												.toUpperCase(), field.getValue()
												.getClass().toString(),
										field.getValue()));
					}
				} else {
					throw new TxcException(
							String.format(
									"failed to merge pk type=%d, field.name=%s, field.value.type=%s, field.value=%s",
									sqlType, field.getName()
											.toUpperCase(), field.getValue()
											.getClass().toString(),
									field.getValue()));
				}
				break;
			}
		}
	}

	/**
	 * Needs a result context that has already been set, since the connection for the metadata
	 * lookup comes from it.
	 */
	public TableMeta getTableMeta() throws SQLException {
		return TableMetaLoader.load(this,
				getResultContext().getTxcConnection());
	}

	@Override
	public String getSelectSql() throws SQLException {
		return buildSelectSql(false);
	}

	@Override
	public String buildSelectSql(boolean pkOnly) throws SQLException {
		// The builder is shared, so each call wipes the text the previous call built; callers keep
		// the returned String, not the builder.
		StringBuilder selectSqlAppender = resetBuilder();
		selectSqlAppender.append("SELECT ");
		selectSqlAppender.append(buildSelectColumns(pkOnly));
		selectSqlAppender.append(" FROM ");

		String tableName = getTableInfo().getTableName();
		// Table names listed as reserved words are wrapped in backticks so they are not parsed as
		// keywords.
		if (ResourceManagerConfig.reservedWords != null
				&& ResourceManagerConfig.reservedWords.contains(tableName.toUpperCase())) {
			selectSqlAppender.append("`").append(tableName).append("`");
		} else {
			selectSqlAppender.append(tableName);
		}

		if (log.isDebugEnabled2()) {
			log.debug("selectSqlAppender:" + selectSqlAppender.toString());
		}

		return selectSqlAppender.toString();
	}

	protected String buildSelectColumns(boolean pkOnly) throws SQLException {

		StringBuilder selectColumnAppender = new StringBuilder();

		Collection<?> collections;
		if (pkOnly) {
			collections = getTableMeta().getPrimaryKeyMap().values();
		} else {
			collections = getTableMeta().getAllColumns().values();
		}

		boolean first = true;
		// Each column is qualified with the table name, giving text such as "t.id,t.name". A comma
		// goes before every entry but the first.
		for (Object col : collections) {
			if (first) {
				first = false;
			} else if (col instanceof TableColumn) {
				selectColumnAppender.append(",");
			}

			String tableName = getTableInfo().getTableName();
			if (ResourceManagerConfig.reservedWords != null
					&& ResourceManagerConfig.reservedWords.contains(tableName.toUpperCase())) {
				selectColumnAppender.append("`").append(tableName).append("`");
			} else {
				selectColumnAppender.append(tableName);
			}
			selectColumnAppender.append(".");
			selectColumnAppender.append(((TableColumn) col).getColumnName());
		}
		return selectColumnAppender.toString();
	}

	protected StringBuilder resetBuilder() {
		// Clears the inherited c_3 builder in place and hands it back instead of allocating a new
		// one.
		StringBuilder imageSqlAppender = this.c_3;
		imageSqlAppender.delete(0, imageSqlAppender.length());
		return imageSqlAppender;
	}

	/**
	 * The table carries the metadata plus the name, alias and schema copied from it, so it can
	 * load its own rows.
	 */
	protected TxcTable createTable() throws SQLException {
		TableMeta tableMeta = getTableMeta();
		TxcTable txcTable = new TxcTable();
		txcTable.setTableMeta(tableMeta);
		txcTable.setTableName(tableMeta.getTableName());
		txcTable.setAlias(tableMeta.getAlias());
		txcTable.setSchemaName(tableMeta.getSchemaName());
		return txcTable;
	}

	private void appendEqualityConditions(Map<String, TableColumn> priKeyMap,
			List<TxcField> fields, StringBuilder whereAppender)
					throws SQLException {
		int len = fields.size();
		boolean firstField = true;
		for (int i = 0; i < len; i++) {
			TxcField field = fields.get(i);
			// The field name is uppercased for the lookup, so the key map is matched by uppercase
			// names; non-key fields are skipped. The name is still written with its original case.
			if (!priKeyMap.containsKey(field.getName().toUpperCase())) {
				continue;
			}
			if (firstField) {
				firstField = false;
			} else {
				whereAppender.append(" AND ");
			}
			whereAppender.append(field.getName());
			whereAppender.append("=");
			ValueConditionWriter.appendValue(field.getValue(), whereAppender);
		}
	}
}
