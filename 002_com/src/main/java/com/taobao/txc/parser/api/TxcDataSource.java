package com.taobao.txc.parser.api;

import javax.sql.DataSource;

/**
 * Txc enabled data source.
 */
public interface TxcDataSource extends DataSource {
	/**
	 * Get the underlying target DataSource instance.
	 * @return instance of target DataSource
	 */
	DataSource getTargetDataSource();
	/**
	 * Connection settings exposed alongside the wrapped target data source.
	 */
	String getJdbcUrl();
	String getUsername();
	String getPassword();
}
