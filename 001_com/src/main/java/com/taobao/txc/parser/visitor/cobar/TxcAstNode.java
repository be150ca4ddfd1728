/*
 * Wraps one SQL string with its parsed statement tree and its SqlType, both computed once in the
 * constructor; parses taking over 10 ms are logged. Table-name and alias lookups walk the tree for
 * delete, insert, select, update and union statements, and only single-table references are
 * accepted.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.fragment.tableref.TableRefFactor;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLDeleteStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectUnionStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;
import com.alibaba.txc.parser.recognizer.SQLParserDelegate;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.SqlType;
import com.taobao.txc.parser.struct.SqlTypeParser;
import com.taobao.txc.parser.visitor.api.ITxcSQLExplain;

import java.sql.SQLException;
import java.util.List;

public class TxcAstNode implements ITxcSQLExplain {
	
	private final static LoggerWrap logger = LoggerInit.logger;
	
	private final SQLStatement statement;
	
	private final SqlType type;
	
	private final String sql;

	public TxcAstNode(String sql) throws SQLException {
		this.sql = sql;
		// Timing covers both the full parse and the SqlType detection.
		long start = System.currentTimeMillis();
		statement = SQLParserDelegate.parse(sql);
		type = SqlTypeParser.parseSqlType(sql);
		long end = System.currentTimeMillis();
		if ((end - start) > 10) {
			logger.info(String.format("SQL:[%s] parser too slow, cost [%d] ms.", sql, (end - start)));
		}
	}

	public SQLStatement getStatement() {
		return statement;
	}
	
	@Override
	public SqlType getSqlType() {
		return type;
	}

	@Override
	public String getInputSql() {
		return sql;
	}
	
	@Override
	public Boolean isQuerySql() throws SQLException {
		// Read-or-lock classification uses the SqlType fixed at construction, not the parsed tree.
		return SqlTypeParser.isReadOrLockType(type);
	}

	@Override
	public String getTableName() throws SQLException {
		SQLStatement statement = this.getStatement();
		return getTableName(statement);
		
	}
	
	@Override
	public String getTableNameAlias() throws SQLException {
		String alias = null;

		// Delete and insert statements have no alias lookup here, so they always return null.
		if (statement instanceof DMLDeleteStatement) {

		} else if (statement instanceof DMLInsertStatement) {

		} else if (statement instanceof DMLSelectStatement) {
			DMLSelectStatement dnode = (DMLSelectStatement) statement;
			TableReferences tRefs = dnode.getTables();
			alias = getTableNameAlias((TableReferences) tRefs);
		} else if (statement instanceof DMLUpdateStatement) {
			DMLUpdateStatement dnode = (DMLUpdateStatement) statement;
			TableReferences tRefs = dnode.getTableRefs();
			alias = getTableNameAlias((TableReferences) tRefs);
		}
		
		return alias;
	}
	
	private String getTableName(SQLStatement statement) throws SQLException {
		String tableName = null;
		
		if (statement instanceof DMLDeleteStatement) {
			DMLDeleteStatement dnode = (DMLDeleteStatement) statement;
			// A multi-table delete is resolved by the first table name only.
			Identifier id = (Identifier) dnode.getTableNames().get(0);
			tableName = getTableName(id);
		} else if ( statement instanceof DMLInsertStatement) {
			DMLInsertStatement dnode = (DMLInsertStatement) statement;
			Identifier id = (Identifier) dnode.getTable();
			tableName = getTableName(id);
		} else if ( statement instanceof DMLSelectStatement) {
			DMLSelectStatement dnode = (DMLSelectStatement) statement;
			TableReferences tRefs = dnode.getTables();
			tableName = getTableName((TableReferences) tRefs);
		} else if ( statement instanceof DMLUpdateStatement) {
			DMLUpdateStatement dnode = (DMLUpdateStatement) statement;
			TableReferences tRefs = dnode.getTableRefs();
			tableName = getTableName((TableReferences) tRefs);
		} else if (statement instanceof DMLSelectUnionStatement) {
			DMLSelectUnionStatement dnode = (DMLSelectUnionStatement) statement;
			List<DMLSelectStatement> selectStmtList = dnode.getSelectStmtList();
			// A union statement is resolved recursively through its first select only.
			tableName = getTableName((SQLStatement)selectStmtList.get(0)); // 仅取第一个sql的表名
		}
		
		// Any statement kind not handled above, such as DDL, ends here and fails with its class
		// name in the message.
		if(tableName == null) {
			String errorLog = String.format("getTableName error, %s", statement.getClass().getName());
			logger.error(errorLog, errorLog);
			throw new SQLException(errorLog);
		}
		
		return tableName;
	}

	private String getTableName(TableReferences tr) throws SQLException {
		// Accepts only a single table reference, which is assumed to be a plain table factor;
		// joins and lists of tables are rejected.
		if(tr.isSingleTable())
			return ((TableRefFactor) tr.getTableReferenceList().get(0)).getTable().getIdTextUpUnescape();
		else
			throw new SQLException("getTableName error, unsupported complex sql.");
	}
	
	private String getTableNameAlias(TableReferences tr) throws SQLException {
		if(tr.isSingleTable())
			return ((TableRefFactor) tr.getTableReferenceList().get(0)).getAlias();
		else
			throw new SQLException("getTableName error, unsupported complex sql.");
	}

	/**
	 * Recurses through parent identifiers, joining each level with a dot, e.g. db.t gives
	 * "<db>.<t>" with each part as getIdTextUpUnescape returns it.
	 */
	private String getTableName(Identifier node) throws SQLException {
		String tableName = "";
		Identifier parent = node.getParent();
		if ( parent != null ) {
			tableName = getTableName(parent) ;
			tableName += ".";
		}

		return tableName + node.getIdTextUpUnescape();
	}
	
}
