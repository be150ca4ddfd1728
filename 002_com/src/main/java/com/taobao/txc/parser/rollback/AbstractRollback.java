/*
 * Base for executors that undo one recorded SQL change: create picks the executor for the
 * RollbackInfor's SQL type, and each subclass builds literal SQL text with the helpers here and
 * runs it through a JdbcTemplate. The front image is exposed as getNewTable and the rear image as
 * getOldTable.
 */
package com.taobao.txc.parser.rollback;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.parser.insert.SqlValueAppender;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.parser.struct.TxcTable;

import java.sql.SQLException;
import java.util.List;

public  abstract class AbstractRollback implements RollbackExecutor {

	private static final LoggerWrap logger = LoggerInit.logger;
	private final RollbackInfor rollbackInfor;

	public AbstractRollback(RollbackInfor rollbackInfor) {
		this.rollbackInfor = rollbackInfor;
	}

	/**
	 * Maps each supported type to its inverse: INSERT is undone by a delete, DELETE by a
	 * re-insert, UPDATE by an update, and insert-on-duplicate by delete then re-insert; any other
	 * type is logged and thrown as SQLException.
	 */
	public static RollbackExecutor create(RollbackInfor rollbackInfor) throws SQLException {
		AbstractRollback rollbackExecutor = null;
		switch (rollbackInfor.getSqlType()) {
		case INSERT:
			rollbackExecutor = new DeleteRollback(rollbackInfor);
			break;
		case UPDATE:
			rollbackExecutor = new UpdateRollback(rollbackInfor);
			break;
		case DELETE:
			rollbackExecutor = new InsertRollback(rollbackInfor);
			break;
		case INSERT_ON_DUPLICATE_UPDATE:
			rollbackExecutor = new InsertOnDuplicateRollback(rollbackInfor);
			break;
		default:
			logger.error(TxcErrCode.DBSQlType.errCode, "sqltype error:" + rollbackInfor.getSqlType());
			throw new SQLException("sqltype error:" + rollbackInfor.getSqlType());
		}
		;

		return rollbackExecutor;
	}

	/**
	 * Back-quotes and comma-joins the names, e.g. fields id and name give `id`, `name`; an empty
	 * list gives an empty string.
	 */
	protected String buildColumnNames(List<TxcField> list) {
		StringBuilder names = new StringBuilder();
		boolean first = true;
		for (int i = 0; i < list.size(); i++) {
			TxcField field = (TxcField) list.get(i);
			if (first)
				first = false;
			else {
				names.append(", ");
			}
			names.append('`');
			names.append(field.getName());
			names.append('`');
		}
		return names.toString();
	}

	/**
	 * Values are formatted by each field's own type in list order, so they line up with
	 * buildColumnNames for the same list.
	 */
	protected String buildColumnValues(List<TxcField> list) {
		StringBuilder names = new StringBuilder();
		boolean first = true;
		for (int i = 0; i < list.size(); i++) {
			TxcField field = (TxcField) list.get(i);
			if (first)
				first = false;
			else {
				names.append(", ");
			}
			names.append(SqlValueAppender.formatValueByType(field.getType(), field.getValue()));
		}
		return names.toString();
	}

	/**
	 * Joins name = value pairs with andOr; when isWhere is set only fields where
	 * isKey(priIndexName) holds are kept, so false yields SET lists and true yields key
	 * conditions. If no field is kept the result is empty.
	 */
	protected String buildAssignments(List<TxcField> list, String andOr,
			String priIndexName, boolean isWhere) {
		boolean first = true;
		StringBuilder names = new StringBuilder();
		for (TxcField field : list) {
			if (isWhere) {
				if (!field.isKey(priIndexName)) {
					continue;
				}
			}
			if (first)
				first = false;
			else {
				names.append(" " + andOr + " ");
			}
			names.append('`');
			names.append(field.getName());
			names.append('`');
			names.append(" = ");
			names.append(SqlValueAppender.formatValueByType(field.getType(), field.getValue()));
		}
		return names.toString();
	}

	/**
	 * One group per line, joined by OR; useAnd is passed as isWhere, so true limits each group to
	 * key fields. A two-column key gives `a` = x AND `b` = y OR `a` = z AND `b` = w, which groups
	 * correctly because AND binds tighter than OR.
	 */
	protected String buildWhereClause(List<TxcLine> list, String priIndexName,
			boolean useAnd) {
		StringBuilder names = new StringBuilder();
		boolean first = true;
		for (int i = 0; i < list.size(); i++) {
			TxcLine line = (TxcLine) list.get(i);
			if (first)
				first = false;
			else {
				names.append(" OR ");
			}
			names.append(buildAssignments(line.getFieldsList(), "AND",
					priIndexName, useAnd));
		}
		return names.toString();
	}

	public RollbackInfor getRollbackInfor() {
		return this.rollbackInfor;
	}

	public TxcTable getNewTable() {
		return this.rollbackInfor.getFrontImage();
	}

	public TxcTable getOldTable() {
		return this.rollbackInfor.getRearImage();
	}

}
