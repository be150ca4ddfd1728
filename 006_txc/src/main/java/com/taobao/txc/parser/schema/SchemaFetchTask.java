/*
 * Wraps a table-metadata lookup as a Callable so it can run as a task. call delegates to
 * fetchSchema, which logs the table name and cache key and returns TxcMetaCache.getTableMeta for
 * the stored connection and table. The cache key is used only in the log line.
 */
package com.taobao.txc.parser.schema;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.cache.TxcMetaCache;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * 当前类主要用于将schema查询sql装换为可执行的task
 */
final class SchemaFetchTask implements Callable {
    private static final LoggerWrap logger = LoggerInit.logger;

    final String tableName;
    final String cacheKey;
    final ITxcConnection connection;

    SchemaFetchTask(String tableName, String cacheKey, ITxcConnection connection) {
	this.tableName = tableName;
	this.cacheKey = cacheKey;
	this.connection = connection;
    }

    public TxcTableMeta fetchSchema() throws SQLException {
	logger.info("fetch schema of " + tableName
		+ ",key:" + cacheKey);
	return TxcMetaCache.getTableMeta(connection, tableName);
    }

    @Override
    public Object call() throws SQLException {
	return fetchSchema();
    }
}
