/*
 * Parses one SQL string into a statement tree and a SqlType when it is constructed, and keeps both
 * together with the input text for the visitors. getTableName and getTableNameAlias branch on the
 * statement kind to find the one table it touches. A reference to more than one table throws
 * SQLException.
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

    private static final LoggerWrap  logger = LoggerInit.logger;

    /**
     * All three fields are set once in the constructor and never change.
     */
    private final SQLStatement statement;
    private final SqlType      type;
    private final String       sql;

    public TxcAstNode(String sql) throws SQLException {
        this.sql = sql;

        // Parsing and type detection are timed together. A run longer than 10 ms is logged at info
        // level with the SQL, and the result is not affected.
        long start = System.currentTimeMillis();
        statement = SQLParserDelegate.parse(sql);
        type = SqlTypeParser.getSqlType(sql);
        long end = System.currentTimeMillis();

        if ((end - start) > 10) {
            logger.info(String.format("SQL:[%s] parser too slow, cost [%d] ms.", sql, (end - start)));
        }

    }

    public SQLStatement getStatement() {
        return statement;
    }

    public SqlType getSqlType() {
        return type;
    }

    public String getInputSql() {
        return sql;
    }

    // 返回当前sql相关联的表名. 只支持INSERT、 UPDATE、 DELETE 、 SELECT
    public String getTableName() throws SQLException {
        SQLStatement statement = getStatement();
        return getTableName(statement);
    }

    /**
     * Only SELECT and UPDATE give an alias, taken from their single table reference; DELETE,
     * INSERT and any other statement return null.
     */
    public String getTableNameAlias() throws SQLException {
        String alias = null;
        if (statement instanceof DMLDeleteStatement) {
            // DELETE 不取别名
        } else if (statement instanceof DMLInsertStatement) {
            // INSERT 不取别名
        } else if (statement instanceof DMLSelectStatement) {
            DMLSelectStatement dnode = (DMLSelectStatement) statement;
            TableReferences tRefs = dnode.getTables();
            alias = getTableNameAlias(tRefs);
        } else if (statement instanceof DMLUpdateStatement) {
            DMLUpdateStatement dnode = (DMLUpdateStatement) statement;
            TableReferences tRefs = dnode.getTableRefs();
            alias = getTableNameAlias(tRefs);
        }
        return alias;
    }

    /**
     * Each DML kind keeps its table in a different place: the first DELETE target, the INSERT
     * table, the single SELECT or UPDATE reference, or the first SELECT of a UNION. Any other
     * statement leaves the name null and ends in a logged SQLException.
     */
    private String getTableName(SQLStatement statement) throws SQLException {
        String tableName = null;
        if (statement instanceof DMLDeleteStatement) {
            DMLDeleteStatement dnode = (DMLDeleteStatement) statement;
            Identifier id = dnode.getTableNames().get(0);
            tableName = getTableName(id);
        } else if (statement instanceof DMLInsertStatement) {
            DMLInsertStatement dnode = (DMLInsertStatement) statement;
            Identifier id = dnode.getTable();
            tableName = getTableName(id);
        } else if (statement instanceof DMLSelectStatement) {
            DMLSelectStatement dnode = (DMLSelectStatement) statement;
            TableReferences tRefs = dnode.getTables();
            tableName = getTableName(tRefs);
        } else if (statement instanceof DMLUpdateStatement) {
            DMLUpdateStatement dnode = (DMLUpdateStatement) statement;
            TableReferences tRefs = dnode.getTableRefs();
            tableName = getTableName(tRefs);
        } else if (statement instanceof DMLSelectUnionStatement) {
            DMLSelectUnionStatement dnode = (DMLSelectUnionStatement) statement;
            List<DMLSelectStatement> selectStmtList = dnode.getSelectStmtList();
            tableName = getTableName(selectStmtList.get(0));
        }

        if (tableName == null) {
            String errorLog = String.format("getTableName error, %s", statement.getClass().getName());
            logger.error(errorLog, errorLog);
            throw new SQLException(errorLog);
        }

        return tableName;
    }

    /**
     * Only a single-table reference is accepted. Its first entry is cast to TableRefFactor, and
     * the table identifier is read with getIdTextUpUnescape.
     */
    private String getTableName(TableReferences tr) throws SQLException {
        if (!tr.isSingleTable()) {
            throw new SQLException("getTableName error, unsupported complex sql.");
        }
        return ((TableRefFactor) tr.getTableReferenceList().get(0)).getTable().getIdTextUpUnescape();
    }

    private String getTableNameAlias(TableReferences tr) throws SQLException {
        if (!tr.isSingleTable()) {
            throw new SQLException("getTableName error, unsupported complex sql.");
        }
        return ((TableRefFactor) tr.getTableReferenceList().get(0)).getAlias();
    }

    /**
     * Walks the parent chain recursively and joins each level with a dot, so an identifier t under
     * parent db gives db's text, ".", then t's text.
     */
    private String getTableName(Identifier node) throws SQLException {
        String tableName = "";
        Identifier parent = node.getParent();
        if (parent != null) {
            tableName = getTableName(parent);
            tableName += ".";
        }
        return tableName + node.getIdTextUpUnescape();
    }

}
