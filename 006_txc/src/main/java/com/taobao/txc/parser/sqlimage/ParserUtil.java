/*
 * Chooses the statement parser for a SQL string. createParser would first try a parser built by
 * reflection from an optional class, but isTddlEnabled returns false, so it always falls through
 * to createParserByType. That method maps the statement's SQL type to a concrete parser. When a
 * database type is given and the parser implements Callback, the parser receives that type through
 * setConnection.
 */
package com.taobao.txc.parser.sqlimage;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.parser.sqlimage.api.StatementParser;
import com.taobao.txc.parser.insert.DeleteParser;
import com.taobao.txc.parser.insert.InsertConditionBuilder;
import com.taobao.txc.parser.insert.InsertOnDuplicateParser;
import com.taobao.txc.parser.insert.LockingSelectParser;
import com.taobao.txc.parser.insert.SelectParser;
import com.taobao.txc.parser.insert.SqlStatement;
import com.taobao.txc.parser.insert.UpdateFrontImage;
import com.taobao.txc.parser.struct.SqlSyntaxChecker;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.Callback;

import java.lang.reflect.Method;
import java.sql.SQLSyntaxErrorException;

import org.apache.commons.lang.StringUtils;

public class ParserUtil {
	private static final LoggerWrap log = LoggerInit.logger;

	public static boolean isSupportedSql(String sql) {
		return SqlSyntaxChecker.isSupported(sql);
	}

	public static boolean isTddlEnabled() {
		return false;
	}

	/**
	 * 创建SqlParser
	 */
	public static StatementParser createParser(TxcDbType dbtype, String sql) throws SQLSyntaxErrorException {
		StatementParser paser = null;

		if (isTddlEnabled()) {// 如果引入了tddl，尝试使用tddl
			try {
				Class<?> visitor = Class.forName("com.taobao.txc.parser.visitor.tddl.TxcVisitorHelper");

				Method getVistitor = visitor.getDeclaredMethod("getTddlParserVisitor", String.class);
				paser = (StatementParser) getVistitor.invoke(visitor, sql);
			} catch (Exception e) {
			        // A reflection failure is logged and swallowed; the parser stays null, so the
			        // type-based choice below still runs.
			        log.logErrorWithCause(StringUtils.EMPTY, e.getMessage(), e);
			}
		}

		if (paser == null) {
			paser = createParserByType(new SqlStatement(sql));
		}

		// A null dbtype leaves the parser's connection unset, which is how createParserForSql
		// calls it.
		if (dbtype != null && paser != null) {
			if (paser instanceof Callback)
				((Callback) paser).setConnection(dbtype);
		}

		return paser;
	}

	public static StatementParser createParserForSql(String sql) throws SQLSyntaxErrorException {
		return createParser(null, sql);
	}

	/**
	 * 根据不同SqlType选择不同的SqlParser
	 */
	private static StatementParser createParserByType(SqlStatement stmt) {
		StatementParser visitor = null;
		switch (stmt.getSqlType()) {
		case UPDATE:
			visitor = new UpdateFrontImage(stmt);
			break;
		case INSERT:
			visitor = new InsertConditionBuilder(stmt);
			break;
		case INSERT_ON_DUPLICATE_UPDATE:
			visitor = new InsertOnDuplicateParser(stmt);
			break;
		case DELETE:
			visitor = new DeleteParser(stmt);
			break;
		case SELECT_FOR_UPDATE:
			visitor = new LockingSelectParser(stmt);
			break;
		case SELECT:
			// A plain SELECT becomes a locking parser when the current context carries a
			// select-for-update hint; unlisted types fall back to SelectParser.
			if (StringUtils.isNotEmpty(TxcContext.getSelectForUpdateHint())) {
				visitor = new LockingSelectParser(stmt);
			} else {
				visitor = new SelectParser(stmt);
			}
			break;
		default:
			visitor = new SelectParser(stmt);
		}
		return visitor;
	}
}
