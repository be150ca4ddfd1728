/*
 * Undoes an UPDATE by issuing, for each front-image row (getNewTable), an UPDATE that matches the
 * row on its key fields and sets the columns back. The SET part is either every recorded field of
 * that row or, when RollbackInfor carries a rollback rule, that rule text, reused unchanged for
 * every row.
 */
package com.taobao.txc.parser.rollback;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class UpdateRollback extends AbstractRollback {

	private static final LoggerWrap logger = LoggerInit.logger;
	
	public UpdateRollback(RollbackInfor rollbackInfor) {
		super(rollbackInfor);
	}

	@Override
	public void execute(JdbcTemplate jdbcTemplate) {

		
		
		// Without a rule, the front and rear images must hold the same number of lines, or a
		// LOGICERROR TxcException is thrown before any statement runs.
		String updateSql = getRollbackInfor().getRollbackRule();
		if(updateSql!=null){
		}else{
			if(getNewTable().linesNum() != getOldTable().linesNum()){
				throw new TxcException(ResultCode.LOGICERROR.getCode(), "line num changed.");
			}
		}

		for (int i = 0; i < getNewTable().linesNum(); i++) {

			String tableName = getNewTable().getTableMeta().getTableName();
			String priIndexName = getNewTable().getTableMeta().getPrimaryKeyName();
			List<TxcField> fields = ((TxcLine) getNewTable().getLinesList().get(
					i)).getFieldsList();

			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE ").append(tableName);
			sql.append(" SET ");
			// With isWhere false every field is kept, key included, so a row id, name gives SET
			// `id` = …, `name` = … WHERE `id` = ….
			if(updateSql == null){
				sql.append(buildAssignments(fields, ",", priIndexName,
						false));
			}else{
				sql.append(updateSql);
			}
			sql.append(" WHERE ");
			sql.append(buildAssignments(fields, "AND", priIndexName,
					true));

			long useTime = System.currentTimeMillis();
			jdbcTemplate.execute(sql.toString());
			logger.info(getRollbackInfor().getXid() + ":" + getRollbackInfor().getBid() + " "
					+ sql.toString()
					 +" cost "+ (System.currentTimeMillis() - useTime) + " ms");
		}
	}

}
