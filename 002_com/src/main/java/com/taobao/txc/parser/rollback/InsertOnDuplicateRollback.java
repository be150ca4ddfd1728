/*
 * Undoes an insert-on-duplicate-update in two steps: one DELETE removes every rear-image row
 * (getOldTable) by its key fields, then each front-image row (getNewTable) is written back with
 * its own INSERT carrying all recorded columns. The delete is skipped when the rear image is
 * empty, and the insert loop does nothing for an empty front image.
 */
package com.taobao.txc.parser.rollback;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class InsertOnDuplicateRollback extends AbstractRollback {
	
	private static final LoggerWrap logger = LoggerInit.logger;
	public InsertOnDuplicateRollback(RollbackInfor rollbackInfor) {
		super(rollbackInfor);
	}

	@Override
	public void execute(JdbcTemplate jdbcTemplate) {
		if (getOldTable().linesNum() > 0) {
			String tableName = getOldTable().getTableMeta().getTableName();
			String priIndexName = getOldTable().getTableMeta()
					.getPrimaryKeyName();

			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM ").append(tableName).append(" WHERE ");
			sql.append(buildWhereClause(getOldTable().getLinesList(),
					priIndexName, true));

			long useTime = System.currentTimeMillis();
			jdbcTemplate.execute(sql.toString());
			logger.info(getRollbackInfor().getXid() + ":" + getRollbackInfor().getBid() + " "
					+ sql.toString()
					 +" cost "+ (System.currentTimeMillis() - useTime) + " ms");
		}
		// The delete has to come first; re-inserting a row whose key is still present from the
		// statement being undone would collide on that key.
		for (int i = 0; i < getNewTable().linesNum(); i++) {

			String tableName = getNewTable().getTableMeta().getTableName();
			List<TxcField> fields = ((TxcLine) getNewTable().getLinesList().get(i)).getFieldsList();

			StringBuilder sql = new StringBuilder();
			sql.append("INSERT INTO ").append(tableName);
			// Column names and VALUES come from the same field list, so each name keeps its
			// value's position.
			sql.append("(").append(buildColumnNames(fields)).append(")");
			sql.append(" VALUES ").append("(").append(buildColumnValues(fields))
					.append(")");

			long useTime = System.currentTimeMillis();
			jdbcTemplate.execute(sql.toString());
			logger.info(getRollbackInfor().getXid() + ":" + getRollbackInfor().getBid() + " "
					+ sql.toString()
					 +" cost "+ (System.currentTimeMillis() - useTime) + " ms");
		}

	}

}
