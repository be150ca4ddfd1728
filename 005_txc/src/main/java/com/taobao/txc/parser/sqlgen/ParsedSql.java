/*
 * Parses one SQL string once, keeping its parse tree, the SqlType resolved from the same text, and
 * the raw text itself. The table-name and alias lookups work by matching the tree's root node
 * class and reading its first table reference. Parse time over 10 ms is logged with the full SQL.
 */
package com.taobao.txc.parser.sqlgen;

import com.a.a.a.a.c.a_2;
import com.a.a.a.a.c.c.n;
import com.a.a.a.a.c.c.t;
import com.a.a.a.a.c.c.w;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.sql.api.StatementInfo;
import com.taobao.txc.parser.struct.SqlType;
import com.taobao.txc.parser.struct.SqlTypeResolver;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;

public class ParsedSql implements StatementInfo {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Built once in the constructor and never replaced; the appenders cast it to the node class
     * they expect.
     */
    private final a_2 statement;
    /**
     * Holds the SqlType from SqlTypeResolver rather than table metadata; getSqlType returns it.
     */
    private final SqlType tableMeta;
    private final String sql;


    public ParsedSql(String sql) throws SQLSyntaxErrorException {
        this.sql = sql;
        long start = System.currentTimeMillis();
        this.statement = com.a.a.a.b.a_2.a(sql);
        this.tableMeta = SqlTypeResolver.resolve(sql);
        long current = System.currentTimeMillis();
        // The 10 ms limit covers both the tree parse and the type resolution together, so a 12 ms
        // total logs the SQL text at info level.
        if(current - start > 10){
            logger.info(String.format("SQL:[%s] parser too slow, cost [%d] ms.", sql, current - start));
        }
    }
    
    public a_2 getStatement() {
        return statement;
    }

    @Override
    public SqlType getSqlType() {
        return this.tableMeta;
    }

    @Override
    public String getSqlText() {
        return this.sql;
    }

    @Override
    public String getTableName() throws SQLException {
        a_2 stmt = this.getStatement();

        return resolveStatementTable(stmt);

    }

    @Override
    public String getWhereClause() throws SQLException {
        String whereClause = null;

        a_2 stmt = this.getStatement();
        if (stmt instanceof com.a.a.a.a.c.c.b || stmt instanceof com.a.a.a.a.c.c.d) {
            whereClause = null;
        } else if (stmt instanceof n) {
            whereClause = resolveTableAlias(((n) stmt).f());
        } else if (stmt instanceof w) {
            whereClause = resolveTableAlias(((w) stmt).c());
        }
        return whereClause;
    }

    /**
     * Dispatches on the root class; a t root recurses into the first element of c(), and any
     * unmatched class or null name is logged and thrown as SQLException.
     */
    private String resolveStatementTable(a_2 stmt) throws SQLException {
        String name = null;

        if (stmt instanceof com.a.a.a.a.c.c.b) {
            // Only the first entry of a() is used, so later names in that list never reach the
            // result.
            name = this.qualifiedName((com.a.a.a.a.a.f.d) ((com.a.a.a.a.c.c.b) stmt).a().get(0));
        } else if (stmt instanceof com.a.a.a.a.c.c.d) {
            name = this.qualifiedName(((com.a.a.a.a.c.c.d) stmt).a());
        } else if (stmt instanceof n) {
            name = resolveFromTable(((n) stmt).f());
        } else if (stmt instanceof w) {
            name = resolveFromTable(((w) stmt).c());
        } else if (stmt instanceof t) {
            name = resolveStatementTable(((t) stmt).c().get(0));
        }

        if (name == null) {
            String msg = String.format("getTableName error, %s", stmt.getClass().getName());
            logger.error(msg, msg);
            throw new SQLException(msg);
        }

        return name;
    }

    private String resolveFromTable(com.a.a.a.a.b.b.n ref) throws SQLException {
        // References failing b() are rejected here, so only those passing it reach the cast of the
        // first element of d().
        if (!ref.b()) {
            throw new SQLException("getTableName error, unsupported complex sql.");
        } else {
            return ((com.a.a.a.a.b.b.l) ref.d().get(0)).d().f();
        }
    }

    private String resolveTableAlias(com.a.a.a.a.b.b.n ref) throws SQLException {
        if (!ref.b()) {
            throw new SQLException("getTableName error, unsupported complex sql.");
        } else {
            return ((com.a.a.a.a.b.b.l) ref.d().get(0)).a();
        }
    }

    /**
     * Walks the c() parent chain recursively, joining the levels with dots and uppercasing each
     * e() text; a parent "db" with child "orders" gives "DB.ORDERS".
     */
    private String qualifiedName(com.a.a.a.a.a.f.d identifier) {
        String prefix = "";

        com.a.a.a.a.a.f.d parent = identifier.c();
        if (parent != null) {
            prefix = qualifiedName(parent);
            prefix = prefix + ".";
        }

        return prefix + identifier.e().toUpperCase();
    }

}
