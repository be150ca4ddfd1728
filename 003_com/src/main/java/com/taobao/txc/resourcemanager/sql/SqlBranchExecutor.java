/*
 * Base for SQL branch executors that wrap a parsed statement. create picks the executor subclass
 * from the statement type, and subclasses read the statement and its before and after tables
 * through the getters.
 */
package com.taobao.txc.resourcemanager.sql;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.parser.struct.ParsedSql;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.sql.executor.ExecutableSql;

import java.sql.SQLException;

/**
 * 按 SQL 类型创建对应执行器的基类
 */
public abstract class SqlBranchExecutor implements ExecutableSql {
    private static final LoggerWrap logger = LoggerInit.logger;

    private final ParsedSql sqlStructure;

    public SqlBranchExecutor(ParsedSql sqlStructure) {
        this.sqlStructure = sqlStructure;
    }

    /**
     * Only INSERT, UPDATE, INSERT_ON_DUPLICATE_UPDATE and DELETE are supported; any other type is
     * logged and raised as an SQLException.
     */
    public static ExecutableSql create(ParsedSql sqlStructure) throws SQLException {
        switch (sqlStructure.getSqlType()) {
            case INSERT:
                return new InsertSqlExecutor(sqlStructure);
            case UPDATE:
                return new UpdateSqlExecutor(sqlStructure);
            case INSERT_ON_DUPLICATE_UPDATE:
                return new InsertOnDuplicateUpdateSqlExecutor(sqlStructure);
            case DELETE:
                return new DeleteSqlExecutor(sqlStructure);
            default:
                String errorMsg = "sqltype error:" + sqlStructure.getSqlType();
                logger.error(TxcErrCode.DBSQlType.errCode, errorMsg);
                throw new SQLException(errorMsg);
        }
    }

    public ParsedSql getSqlStructure() {
        return sqlStructure;
    }

    /**
     * Both table getters delegate to the parsed statement, and nothing is cached here.
     */
    public TxcTable getBeforeTable() {
        return sqlStructure.getBeforeTable();
    }

    public TxcTable getAfterTable() {
        return sqlStructure.getAfterTable();
    }

}
