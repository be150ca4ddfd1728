/*
 * Wraps a Druid connection pool as an ITxcDataSource, so every connection it hands out is a
 * TxcConnection. The first getConnection call registers this source with a TxcAtomDataSourceHelper
 * under its database name. Double-checked locking on the volatile isInit flag makes that init run
 * once per instance. JDBC settings and the standard DataSource methods pass straight through to
 * the pool, while the application and schema names come from JVM system properties.
 */
package com.taobao.txc.datasource.cobar;

import com.alibaba.druid.pool.DruidDataSource;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcUnSupportException;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class TxcDataSource implements ITxcDataSource {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	private final DruidDataSource targetDataSource;
	private volatile boolean isInit = false;
	private final TxcAtomDataSourceHelper dsHelper = new TxcAtomDataSourceHelper();
	
	/**
	 * Applied to the pool only by the no-argument constructor and by setValidateQuery.
	 */
	private String validateQuery = "SELECT 'x'";

	
	public TxcDataSource(){
		DruidDataSource datasource = new DruidDataSource();
		datasource.setValidationQuery(validateQuery);
		targetDataSource = datasource;
	}
	
	/**
	 * The pool passed in keeps its own validation query; validateQuery is not applied to it.
	 */
	public TxcDataSource(DruidDataSource datasource){
		targetDataSource = datasource;
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (!isInit) {
			synchronized(this) {
				if (!isInit) {
					// The database name is the pool's JDBC URL, so setUrl must be called before
					// the first connection is requested.
					String dbName = getDbName();					
					dsHelper.init(this, dbName, null);
					logger.info("TxcDataSource:["+ dbName +"] init success.");
					isInit = true;
				}
			}
		}
		
		final Connection tddlConn = targetDataSource.getConnection();
		return new TxcConnection(tddlConn, this);
	}

	@Override
	public DataSource getTargetDataSource() throws SQLException {
		return targetDataSource;
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		// Per-call credentials are rejected; credentials reach the pool only through setUsername
		// and setPassword.
		throw new TxcUnSupportException();
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return targetDataSource.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		targetDataSource.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		targetDataSource.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return targetDataSource.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return targetDataSource.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return targetDataSource.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return targetDataSource.isWrapperFor(iface);
	}
	
	public void setDriverClassName(String driverClass){
		targetDataSource.setDriverClassName(driverClass);
	}
	
	public void setUrl(String jdbcUrl){
		targetDataSource.setUrl(jdbcUrl);
	}
	
	public void setUsername(String username){
		targetDataSource.setUsername(username);
	}
	
	public void setPassword(String password){
		targetDataSource.setPassword(password);
	}

	@Override
	public String getDbName() {
		// With no URL set, %s formats null as the text "null", which then becomes the name used at
		// init.
		return String.format("%s", targetDataSource.getUrl());
	}

	@Override
	public String getAppName() {
		// Returns null when the appName system property is unset.
		return System.getProperty("appName");
	}

	@Override
	public String getSchemaName() {
		return System.getProperty("schemaName");
	}
	
	@Override
	public String getGroupKey() {
		// This source has no group key and always returns null.
		return null;
	}
	
	/**
	 * Updates both the field and the live pool, so later connection validations use the new query.
	 */
	public void setValidateQuery(String validateQuery) {
		this.validateQuery = validateQuery;
		
		targetDataSource.setValidationQuery(validateQuery);
	}
}
