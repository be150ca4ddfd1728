/*
 * Builds the SQL that captures before and after row images of a statement, on top of a MySQL
 * output visitor whose StringBuilder is both the printed SQL and the scratch buffer. getSelectSql
 * gives "SELECT <table.col,...> FROM <table>", getWhereCondition adds a key predicate for the rows
 * of an image, and executeFront/executeRear run the result on the statement's connection into a
 * TxcTable. Table metadata comes from TxcMetaCache through the statement's connection, so
 * setTxcStatement must be called before any metadata-dependent method. Prepared-statement
 * parameters are read from the same statement and are inlined when markers are printed.
 */
package com.taobao.txc.parser.visitor;

import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.recognizer.mysql.syntax.MySQLOutputASTVisitor;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.algorithm.IntKeyScopeMerge;
import com.taobao.txc.parser.struct.TxcColumnMeta;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.parser.visitor.cache.TxcMetaCache;
import com.taobao.txc.parser.visitor.cobar.TxcObjectWapper;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.IDbTypeAware;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcPrepareStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class BaseVisitor extends MySQLOutputASTVisitor implements
		ITxcVisitor, IDbTypeAware {

	private final static LoggerWrap logger = LoggerInit.logger;

	private String rollbackRule = null;

	/**
	 * Image holders start as empty tables and are replaced whole by setFrontImage/setRearImage;
	 * nothing here copies or merges them.
	 */
	private TxcTable frontImage = new TxcTable();

	private TxcTable rearImage = new TxcTable();

	private ITxcStatement txcStatement = null;

	/**
	 * Row count that must be exceeded (1001 or more lines) before an integer primary key is
	 * collapsed into key ranges instead of one predicate per row.
	 */
	private static int MIN_RECORDS_TO_MERGE = 1000;

    private TxcDbType dbType;

	@Override
	public TxcDbType getDbType() {
		return dbType;
	}

	@Override
	public void setDbType(TxcDbType dbType) {
		this.dbType = dbType;
	}

	public ITxcStatement getTxcStatement() {
		return txcStatement;
	}

	@Override
	public void setTxcStatement(ITxcStatement txcStatement) {
		this.txcStatement = txcStatement;
	}

	@Override
	public Object getParameterValue(int paraIndex, int valueIndex) throws SQLException {
		ITxcStatement iTxcStatement = getTxcStatement();
		if(iTxcStatement instanceof ITxcPrepareStatement) {
			return ((ITxcPrepareStatement) iTxcStatement).getParameterValue(paraIndex, valueIndex);
		}
		throw new SQLException("param invalid paraIndex:" + paraIndex + " valueIndex:" + valueIndex);
	}

	@Override
	public int getParaRow() throws SQLException {
		ITxcStatement iTxcStatement = getTxcStatement();
		if(iTxcStatement instanceof ITxcPrepareStatement) {
			return ((ITxcPrepareStatement)getTxcStatement()).getParaRow();
		}else{
			return 0;
		}
	}

	@Override
	public int getParaCount() throws SQLException {
		ITxcStatement iTxcStatement = getTxcStatement();
		if(iTxcStatement instanceof ITxcPrepareStatement) {
			return ((ITxcPrepareStatement)getTxcStatement()).getParaCount();
		}else{
			return 0;
		}
	}

	public BaseVisitor() {
		// The builder passed here becomes this.appendable, which visit(ParamMarker),
		// getNullSqlAppenderBuilder and the select builders all write into.
		super(new StringBuilder());
	}

	/**
	 * A '?' of a prepared statement is written as the value bound to it (first parameter row), so
	 * the image queries and the SQL the visitor prints run as plain statements. Without a bound
	 * value the marker itself is written.
	 */
	@Override
	public void visit(ParamMarker node) {
		try {
			// Checking getParaCount first keeps plain statements from reaching getParameterValue,
			// which would throw for them.
			Object value = getParaCount() > 0 ? getParameterValue(node.getParamIndex(), 1) : null;
			if (value == null) {
				super.visit(node);
			} else {
				TxcObjectWapper.appendParamMarkerObject(value, this.appendable);
			}
		} catch (SQLException e) {
			// visit cannot declare SQLException, so the failure is rethrown unchecked.
			throw new TxcException(e);
		}
	}

	private TxcTable execute(ITxcStatement st, String sql) throws SQLException {
		// newTxcTable attaches the table meta, name, alias and schema before addLines fills in
		// rows from running sql on the statement's connection.
		TxcTable table = newTxcTable();
		table.addLines(st.getTxcConnection(), sql);
		return table;
	}

	@Override
	public TxcTable executeFront(ITxcStatement st, String sql)
			throws SQLException {
		try {
			return execute(st, sql);
		} finally {
			// Logged in finally so the query is recorded even when it fails, with the transaction
			// id and the statement's getRtFromStart value.
			logger.info(String.format("[get front image] [%d] [%s] [%s]",
					TxcContext.getTransactionId(), sql, st.getRtFromStart()));
		}
	}

	@Override
	public TxcTable executeRear(ITxcStatement st, String sql) throws SQLException {
		try {
			return execute(st, sql);
		} finally {
			logger.info(String.format("[get rear image] [%d] [%s] [%s]", TxcContext
					.getTransactionId(), sql, st.getRtFromStart()));
		}
	}

	@Override
	public void setFrontImage(TxcTable table) throws SQLException {
		this.frontImage = table;
	}

	@Override
	public void setRearImage(TxcTable table) throws SQLException {
		this.rearImage = table;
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
	public String getRollbackRule() {
		return rollbackRule;
	}

	public void setRollbackRule(String rollbackRule) {
		this.rollbackRule = rollbackRule;
	}

	@Override
	public String getWhereCondition(TxcTable table) throws SQLException {
		StringBuilder appender = new StringBuilder();
		Map<String, TxcColumnMeta> tableKeys = getTableMeta()
				.getPrimaryKeyMap();
		// Without a primary key no row can be addressed, so an image predicate is refused
		// outright.
		if (tableKeys.size() <= 0) {
			throw new SQLException("table["
					+ getTableMeta().getTableName()
					+ "] should has prikey, contact DBA please.");
		}

		List<TxcLine> lines = table.getLinesList();
		// An image with no lines yields an empty string, with no WHERE at all.
		if (lines.size() > 0) {
			appender.append(" WHERE ");
		}

		// for many lines, an integer primary key is merged into key ranges
		boolean canMergeId = false;
		String pkName = null;
		TxcColumnMeta pk = null;
		if (lines.size() > MIN_RECORDS_TO_MERGE) {
			// Only the first key the map yields is examined; both branches break. An empty name
			// leaves canMergeId false, and a non-integer type does as well.
			for (Iterator<String> it = tableKeys.keySet().iterator(); it.hasNext(); ) {
				pkName = it.next();
				if (StringUtils.isEmpty(pkName)) {
					break;
				} else {
					pk = tableKeys.get(pkName);
					int type = pk.getDataType();
					if (type == Types.SMALLINT ||
							type == Types.BIGINT ||
							type == Types.INTEGER ||
							type == Types.TINYINT) {
						canMergeId = true;
					}
					break;
				}
			}
		}

		if(canMergeId){
			// Example: 1500 lines with an INTEGER key ID feed 1500 longs into the merger, whose
			// toString supplies the whole predicate after " WHERE ".
			IntKeyScopeMerge intKeyScopeMerge = new IntKeyScopeMerge(pkName.toUpperCase());
			for (int i = 0; i < lines.size();i++) {
				TxcLine line = lines.get(i);
				List<TxcField> fields = line.getFieldsList();
				// Lines without a field list add nothing to either form of the predicate.
				if (fields != null) {
					appendKeyScope(pkName, pk, fields, intKeyScopeMerge);
				}
			}
			appender.append(intKeyScopeMerge.toString());
		}else {
			// Per-row form: each line becomes its own key predicate, joined with OR, e.g. two
			// lines with key ID give " WHERE ID=<v1> OR ID=<v2>".
			boolean bOrFlag = true;
			for (int i = 0; i < lines.size(); i++) {
				TxcLine line = lines.get(i);
				List<TxcField> fields = line.getFieldsList();
				if (fields != null) {
					if (bOrFlag) {
						bOrFlag = false;
					} else {
						appender.append(" OR ");
					}
					printKeyList(tableKeys, fields, appender);
				}
			}
		}

		return appender.toString();
	}

	private void appendKeyScope(String pkName, TxcColumnMeta pk, List<TxcField> fields, IntKeyScopeMerge
			intKeyScopeMerge) throws SQLException {
		// Scans for the key field by case-insensitive name; fields that do not match are skipped,
		// and a line with no matching field inserts nothing.
		for (int i = 0; i < fields.size();i++) {
			TxcField field = fields.get(i);
			if (!pkName.equalsIgnoreCase(field.getName())) {
				continue;
			}

			int type = pk.getDataType();
			// The first matching field must hold a non-null Number, since its longValue goes into
			// the range merger. A null or any other value stops the whole predicate with a
			// TxcException that reports the type and value.
			if ((type == Types.SMALLINT ||
					type == Types.INTEGER ||
					type == Types.TINYINT ||
					type == Types.BIGINT) && field.getValue() != null && field.getValue() instanceof Number) {
				intKeyScopeMerge.insert(((Number)field.getValue()).longValue());
				break;
			} else {
				throw new TxcException(String.format("failed to merge pk type=%d, field.name=%s, field.value" +
						".type=%s, field.value=%s", type, field.getName().toUpperCase(),
						field.getValue() == null ? "null" : field.getValue().getClass().toString(), field.getValue()));
			}

		}
	}

	public TxcTableMeta getTableMeta() throws SQLException {
		// Requires txcStatement to be set; the cache lookup is keyed by this visitor and the
		// statement's connection.
		TxcTableMeta meta = TxcMetaCache.getTableMeta(this, getTxcStatement()
				.getTxcConnection());
		return meta;
	}

	@Override
	public String getSelectSql() throws SQLException {

		return getSelectSql(false);
	}

	@Override
	public String getSelectSql(boolean onlyKeys) throws SQLException {
		// Clears the visitor's own output buffer, so anything printed before is discarded and the
		// returned SQL lives in that same buffer.
		StringBuilder selectSqlAppender = getNullSqlAppenderBuilder();
		selectSqlAppender.append("SELECT ");
		selectSqlAppender.append(printColumns(onlyKeys));

		selectSqlAppender.append(" FROM ");
		selectSqlAppender.append(getQuotedTableName());

		if (logger.isDebugEnabled()) {
			logger.debug("selectSqlAppender:" + selectSqlAppender.toString());
		}

		return selectSqlAppender.toString();

	}

	private String getQuotedTableName() throws SQLException {
		String tableName = getSQLExplain().getTableName();
		// The table name is wrapped in backquotes only when its upper-cased form is in the
		// RmRpcClient.tableKeywords set; a null set leaves every name unquoted.
		if (RmRpcClient.tableKeywords != null &&
				RmRpcClient.tableKeywords.contains(tableName.toUpperCase())) {
			return "`" + tableName + "`";
		}
		return tableName;
	}

	/**
	 * Columns come from the primary-key map or the full column map, in that map's iteration order.
	 * Each one is qualified with the quoted table name, e.g. "T.ID,T.NAME".
	 */
	protected String printColumns(boolean onlyKeys) throws SQLException {
		// PRINT the SELECT COLUMNS
		StringBuilder appender = new StringBuilder();
		Collection<TxcColumnMeta> list = null;
		if (onlyKeys) {
			list = getTableMeta().getPrimaryKeyMap().values();
		} else {
			list = getTableMeta().getAllColumns().values();
		}

		String tableName = getQuotedTableName();
		boolean isFst = true;
		for (Object obj : list) {
			if (isFst) {
				isFst = false;
			} else if (obj instanceof TxcColumnMeta) {
				appender.append(",");
			}
			appender.append(tableName);
			appender.append(".");
			appender.append(((TxcColumnMeta) obj).getColumnName());
		}
		return appender.toString();
	}

	/**
	 * Reuses this.appendable rather than allocating, so it must not be called while earlier
	 * printed output is still needed.
	 */
	protected StringBuilder getNullSqlAppenderBuilder() {
		StringBuilder appender = this.appendable;
		appender.delete(0, appender.length());
		return appender;
	}

	protected TxcTable newTxcTable() throws SQLException {
		TxcTableMeta meta = getTableMeta();
		TxcTable table = new TxcTable();
		table.setTableMeta(meta);
		table.setTableName(meta.getTableName());
		table.setAlias(meta.getAlias());
		table.setSchemaName(meta.getSchemaName());
		return table;
	}

	private void printKeyList(Map<String, TxcColumnMeta> tableKeys,
			List<TxcField> fields, StringBuilder appender) throws SQLException {
		// Writes one row's key as "K1=<v1> AND K2=<v2>". Field names are upper-cased before
		// lookup, so the key map is expected to hold upper-case names; fields outside the key are
		// ignored.
		boolean bAndFlag = true;
		for (int i = 0; i < fields.size(); i++) {
			TxcField field = (TxcField) fields.get(i);
			if (tableKeys.containsKey(field.getName().toUpperCase())) {
				if (bAndFlag) {
					bAndFlag = false;
				} else {
					appender.append(" AND ");
				}

				appender.append(field.getName());

				appender.append("=");

				// The value is rendered by TxcObjectWapper in the same way a bound '?' is inlined
				// by visit(ParamMarker).
				TxcObjectWapper.appendParamMarkerObject(field.getValue(), appender);
			}

		}
	}

}
