/*
 * Parses one SQL string at construction into a statement object, via com.a.a.a.b.a_2.a, and into a
 * ParseContext. Both are held in final fields and exposed through the TxcConfig accessors. Static
 * helpers then take the table name or alias from a TxcConfig's statement by branching on its
 * runtime class and recursing into nested statements. When no table name is found, they throw
 * SQLException.
 */
package com.taobao.txc.parser.impl;

import com.a.a.a.a.b.b.l;
import com.a.a.a.a.c.a_2;
import com.a.a.a.a.c.c.b;
import com.a.a.a.a.c.c.d;
import com.a.a.a.a.c.c.n;
import com.a.a.a.a.c.c.t;
import com.a.a.a.a.c.c.w;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.sql.ParseContext;
import com.taobao.txc.parser.api.TxcConfig;
import lombok.SneakyThrows;

import java.sql.SQLException;

public class SqlParser implements TxcConfig{
	private static final LoggerWrap log = LoggerInit.logger;
	private final a_2 statement;
	private final String sql;
	private final ParseContext context;

	public SqlParser(String sql) {
		this.sql = sql;
		this.statement = com.a.a.a.b.a_2.a(sql);
		this.context = com.taobao.txc.common.sql.SqlParser.getSqlType(sql);
	}

	@Override
	public a_2 getSettings() {
		return statement;
	}
	
	@Override
	public ParseContext getSqlType() {
		return this.context;
	}

	@Override
	public String getDbName() {
		return this.sql;
	}

	public static Boolean isValidSql(final String sql) {
		return com.taobao.txc.common.sql.SqlParser.isQuery(sql);
	}
	
	@SneakyThrows
	private static String getTableName(a_2 sqlStatement) {
		String tableName= null;
		if (sqlStatement instanceof b) 
		{
			com.a.a.a.a.a.f.d list = (com.a.a.a.a.a.f.d) ((b)sqlStatement).a().get(0);
			tableName = getQualifiedName(list);
		}
		else if (sqlStatement instanceof d) 
		{
			a_2 statement = ((d)sqlStatement).a();
			tableName = getTableName(statement);
		} 
		else if (sqlStatement instanceof n) 
		{
			com.a.a.a.a.b.b.n selectStatement = ((n) sqlStatement).f();
			tableName = getTableNameFromSelect(selectStatement);
		} 
		else if (sqlStatement instanceof w) 
		{
			com.a.a.a.a.b.b.n selectStatement = ((w) sqlStatement).c();
			tableName = getTableNameFromSelect(selectStatement);
		}
		else if (sqlStatement instanceof t) 
		{
			a_2 statement = (a_2) ((t)sqlStatement).c().get(0);
			tableName = getTableName(statement);
		}

		if(null == tableName) {
			String error = String.format("getTableName error, %s", sqlStatement.getClass().getName());
			log.error(error, error);
			throw new SQLException(error);
		}
		
		return tableName;
	}
	
	private static String getTableNameFromSelect(com.a.a.a.a.b.b.n select) throws SQLException {
		// Only selects whose b() is true are handled. The name comes from d() of the first element
		// of d() and is not upper-cased, unlike names built by getQualifiedName.
		if(false == select.b()) {
			throw new SQLException("getTableName error, unsupported complex sql.");
		}
		
		return ((l)select.d().get(0)).d().e();
	}

	@SneakyThrows
	private static String getTableAlias(com.a.a.a.a.b.b.n select) {
		// Same b() check as getTableNameFromSelect; the alias is a() of the first element of d().
		if(false == select.b()) {
			throw new SQLException("getTableName error, unsupported complex sql.");
		}
		
		return ((l)select.d().get(0)).a();
	}
	
	private static String getQualifiedName(com.a.a.a.a.a.f.d list) {
		String name = "";
		// Recursion on b() builds the prefix first, and every segment is upper-cased, so segments
		// db and orders give DB.ORDERS. With no b(), the result is the single segment.
		if (null != list.b()) 
		{
			name = getQualifiedName(list.b()) + ".";
		}
		name += list.c().toUpperCase();
		return name;
	}

	public static String getTableName(TxcConfig txcConfig) {
		return getTableName(txcConfig.getSettings());
	}
	
	public static String resolveTableAlias(TxcConfig txcConfig) {
		String tableAlias = null;
		a_2 sqlStatement = txcConfig.getSettings();
		// Only n and w statements yield an alias; b, d and any other class return null without
		// throwing.
		if (sqlStatement instanceof b) 
		{
		}
		else if (sqlStatement instanceof d) 
		{
		} 
		else if (sqlStatement instanceof n) 
		{
			com.a.a.a.a.b.b.n selectStatement = ((n) sqlStatement).f();
			tableAlias = getTableAlias(selectStatement);
		} 
		else if (sqlStatement instanceof w) 
		{
			com.a.a.a.a.b.b.n selectStatement = ((w) sqlStatement).c();
			tableAlias = getTableAlias(selectStatement);
		}
		
		return tableAlias;
	}
}
