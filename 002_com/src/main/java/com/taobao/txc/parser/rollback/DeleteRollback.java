/*
 * Undoes an INSERT by deleting the rows recorded in the rear image (getOldTable), matching every
 * row on its key fields in a single DELETE. Nothing runs when that image has no lines, so no
 * DELETE is issued with an empty WHERE clause.
 */
package com.taobao.txc.parser.rollback;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.RollbackInfor;

import org.springframework.jdbc.core.JdbcTemplate;

public class DeleteRollback extends AbstractRollback {
	

    public DeleteRollback(RollbackInfor rollbackInfor) {
        super(rollbackInfor);
    }
	
	private static final LoggerWrap logger=LoggerInit.logger;

	@Override
	public void execute(JdbcTemplate jdbcTemplate) {
		
		if (getOldTable().linesNum() > 0) {
			String tableName = getOldTable().getTableMeta().getTableName();
			String priIndexName = getOldTable().getTableMeta().getPrimaryKeyName();
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM ").append(tableName).append(" WHERE ");
			sql.append(buildWhereClause(getOldTable().getLinesList(), priIndexName, true));
			
			long useTime = System.currentTimeMillis();
			// Timing covers only this statement; the log line carries xid:bid, the SQL and the
			// elapsed milliseconds.
			jdbcTemplate.execute(sql.toString());
			logger.info(getRollbackInfor().getXid() + ":" + getRollbackInfor().getBid() + " "
					+ sql.toString()
					 +" cost "+ (System.currentTimeMillis() - useTime) + " ms");
		}
	}

}
