/*
 * Wraps one SQL string and its parse result, both computed once in the constructor and kept in
 * final fields. getTableName and getTableAlias choose by the parsed statement's runtime type which
 * node holds the table reference. They read only the first table entry of that node and reject
 * references for which b() is false. The t case recurses into its first element for the name only.
 */
package com.taobao.txc.parser.insert;

import com.a.a.a.a.c.a_2;
import com.a.a.a.a.c.c.t;
import com.a.a.a.a.c.c.w;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.sqlimage.api.SqlStatementApi;
import com.taobao.txc.parser.struct.SqlSyntaxChecker;
import com.taobao.txc.parser.struct.SqlType;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;

public class SqlStatement implements SqlStatementApi {

    private final static LoggerWrap logger = LoggerInit.logger;

    private final a_2            statement;
    private final SqlType sqlType;
    private final String  sql;

    /**
     * The string is parsed twice: once into a_2 and once by SqlSyntaxChecker for the SqlType. Both
     * runs fall inside the timed span.
     */
    public SqlStatement(String sql) throws SQLSyntaxErrorException {
        this.sql = sql;
        long startTime = System.currentTimeMillis();
        statement = com.a.a.a.b.a_2.a(sql);
        sqlType = SqlSyntaxChecker.getSqlType(sql);
        long endTime = System.currentTimeMillis();
        // Parsing that takes more than 10 ms is logged at info with the SQL text. For example, 12
        // ms is logged and 10 ms is not.
        if (endTime - startTime > 10) {
            logger.info(String.format("SQL:[%s] parser too slow, cost [%d] ms.", sql, (endTime-startTime)));
        }
    }

    public a_2 getStatement() {
        return statement;
    }

    @Override
    public SqlType getSqlType() {
        return sqlType;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public String getTableName() throws SQLException {
        a_2 stmt = getStatement();
        return resolveTableName(stmt);
    }

    /**
     * A b or d statement gives a null alias, as does any type not listed here, including t. n and
     * w read the alias of their first table entry.
     */
    @Override
    public String getTableAlias() throws SQLException {
        String alias = null;
        a_2 stmt = getStatement();
        if (stmt instanceof com.a.a.a.a.c.c.b) {
            // do nothing
        } else if (stmt instanceof com.a.a.a.a.c.c.d) {
            // do nothing
        } else if (stmt instanceof com.a.a.a.a.c.c.n) {
            com.a.a.a.a.c.c.n select = (com.a.a.a.a.c.c.n)stmt;
            alias = extractTableAlias(select.f());
        } else if (stmt instanceof w) {
            w update = (w)stmt;
            alias = extractTableAlias(update.c());
        }

        return alias;
    }

    /**
     * When b() is false the reference is rejected with an SQLException. Otherwise the name comes
     * from d().f() of the first entry in d(), with no case change.
     */
    private String extractTableName(com.a.a.a.a.b.b.n table) throws SQLException {
        String name;
        if (!table.b()) {
            throw new SQLException("getTableName error, unsupported complex sql.");
        }

        com.a.a.a.a.b.b.l tableEntry = (com.a.a.a.a.b.b.l) table.d().get(0);
        name = tableEntry.d().f();
        return name;
    }

    private String extractTableAlias(com.a.a.a.a.b.b.n table) throws SQLException {
        String alias;
        if (!table.b()) {
            throw new SQLException("getTableName error, unsupported complex sql.");
        }

        com.a.a.a.a.b.b.l tableEntry = (com.a.a.a.a.b.b.l) table.d().get(0);
        alias = tableEntry.a();
        return alias;
    }

    /**
     * Dispatch by runtime type. A b uses the qualified form of its first a() element. d, n and w
     * use extractTableName. A t recurses into its first c() element.
     */
    private String resolveTableName(a_2 statement) throws SQLException {
        String name = null;
        if (statement instanceof com.a.a.a.a.c.c.b) {
            name = qualifiedName((com.a.a.a.a.a.f.d) ((com.a.a.a.a.c.c.b) statement).a().get(0));
        } else if (statement instanceof com.a.a.a.a.c.c.d) {
            name = extractTableName(((com.a.a.a.a.c.c.d) statement).a());
        } else if (statement instanceof com.a.a.a.a.c.c.n) {
            com.a.a.a.a.c.c.n select = (com.a.a.a.a.c.c.n) statement;
            name = extractTableName(select.f());
        } else if (statement instanceof w) {
            w update = (w) statement;
            name = extractTableName(update.c());
        } else if (statement instanceof t) {
            t union = (t) statement;
            name = resolveTableName((a_2) union.c().get(0));
        }

        // Any statement type not matched above leaves name null. That case is logged and raised as
        // an SQLException naming the class.
        if (name == null) {
            String errMsg = String.format("getTableName error, %s", statement.getClass().getName());
            logger.error(errMsg, errMsg);
            throw new SQLException(errMsg);
        }
        return name;
    }

    /**
     * Recurses through c() parents first and joins the parts with dots, upper-casing each part.
     * For example, parent "db" and name "users" give "DB.USERS". Only the b branch of
     * resolveTableName upper-cases names this way.
     */
    private String qualifiedName(com.a.a.a.a.a.f.d qualifiedName) {
        String name = "";

        com.a.a.a.a.a.f.d parentName = qualifiedName.c();
        if (parentName != null) {
            name += (qualifiedName(parentName) + ".");
        }

        name += qualifiedName.e().toUpperCase();

        return name;
    }

}
