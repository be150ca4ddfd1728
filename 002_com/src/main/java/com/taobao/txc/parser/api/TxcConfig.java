/*
 * Exposes the settings object, SQL type and database name a parser runs with.
 */
package com.taobao.txc.parser.api;

import com.a.a.a.a.c.a_2;
import com.taobao.txc.common.sql.SqlType;

public interface TxcConfig {
	public a_2 getSettings();
	public SqlType getSqlType();
	public String getDbName();
}
