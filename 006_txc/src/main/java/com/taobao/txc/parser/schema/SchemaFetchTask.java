package com.taobao.txc.parser.schema;

import com.taobao.txc.parser.struct.TableMeta;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * 当前类主要用于将schema查询sql装换为可执行的task
 */
final class SchemaFetchTask implements Callable {
    final String tableName;
    final String cacheKey;
    final TxcConnection connection;

    SchemaFetchTask(String tableName, String cacheKey, TxcConnection connection) {
	this.tableName = tableName;
	this.cacheKey = cacheKey;
	this.connection = connection;
    }

    /**
     * Runs the schema query on the connection passed in; a SQLException from the load is not
     * caught here.
     */
    public TableMeta fetchSchema() throws SQLException {
	TableMetaLoader.logger.info("fetch schema of " + tableName
		+ ",key:" + cacheKey);
	return TableMetaLoader.loadTableMeta(connection, tableName);
    }

    /**
     * Lets the fetch run as a Callable; the SQLException propagates unchanged.
     */
    @Override
    public Object call() throws SQLException {
	return fetchSchema();
    }
}
