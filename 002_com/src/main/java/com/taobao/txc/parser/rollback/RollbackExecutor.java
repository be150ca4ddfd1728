/*
 * Single undo action that applies its SQL through the given JdbcTemplate.
 */
package com.taobao.txc.parser.rollback;

import org.springframework.jdbc.core.JdbcTemplate;

public  interface RollbackExecutor {
	public abstract void execute(JdbcTemplate jdbcTemplate) ;
}
