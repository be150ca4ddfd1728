/*
 * Wraps a Druid connection pool as a DataSourceWrapper whose connections are returned as
 * UndoLogConnection objects tied to this wrapper. The first getConnection call registers the
 * wrapper with a ResourceRegistrar under the pool URL, and a volatile flag plus a lock make that
 * happen once. Pool settings pass straight through to Druid. getUser and getPassword instead
 * report the appName and schemaName system properties, not the pool credentials.
 */
package com.taobao.txc.datasource.cobar;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcUnSupportException;
import com.taobao.txc.resourcemanager.jdbc.ResourceRegistrar;
import com.taobao.txc.resourcemanager.jdbc.api.DataSourceWrapper;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class TxcDataSource implements DataSourceWrapper {

    /**
     * Fixed at construction; the setters and the log, timeout and wrapper calls all delegate to
     * this pool.
     */
    private final DruidDataSource dataSource;

    /**
     * Volatile so the unlocked read in getConnection sees a true that another thread wrote under
     * the lock.
     */
    private volatile boolean initialized = false;
    private final ResourceRegistrar resourceRegistrar = new ResourceRegistrar();

    private String validateQuery = "SELECT 'x'";

    public TxcDataSource() {
        dataSource = new DruidDataSource();
        dataSource.setValidationQuery(validateQuery);
    }

    /**
     * Uses the given pool as is; unlike the no-argument constructor, it does not apply the default
     * validation query.
     */
    public TxcDataSource(DruidDataSource druidDataSource) {
        this.dataSource = druidDataSource;
    }


    @Override
    public Connection getConnection() throws SQLException {
        // register this resource once, on first use
        if (!initialized) {
            synchronized (this) {
                // The second check under the lock stops a thread that waited here from registering
                // again. The flag is set only after register returns, so if register throws, the
                // next call tries again.
                if (!initialized) {
                    String url = this.getUrl();
                    resourceRegistrar.register(this, url, null);
                    logger.info("TxcDataSource:["+url+"] init success.");
                    initialized = true;
                }
            }
        }
        // A connection is borrowed from the pool on every call, after registration, and wrapped
        // together with this data source.
        DruidPooledConnection connection = dataSource.getConnection();
        return new UndoLogConnection(connection, this);
    }

    @Override
    public DataSource getTargetDataSource() {
        return this.dataSource;
    }

    @Override
    public Connection getConnection(String username, String password) {
        throw new TxcUnSupportException();
    }

    @Override
    public PrintWriter getLogWriter() {
        return dataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        dataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) {
        dataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() {
        return dataSource.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() {
        return dataSource.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) {
        return dataSource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return dataSource.isWrapperFor(iface);
    }

    public void setDriverClassName(String driverClassName) {
        dataSource.setDriverClassName(driverClassName);
    }

    public void setUrl(String url) {
        dataSource.setUrl(url);
    }

    public void setUsername(String username) {
        dataSource.setUsername(username);
    }

    public void setPassword(String password) {
        dataSource.setPassword(password);
    }

    @Override
    public String getUrl() {
        // String.format turns a null pool URL into the text null rather than returning null, so
        // registration and the log line always get a string.
        return String.format("%s", dataSource.getUrl());
    }

    @Override
    public String getUser() {
        return System.getProperty("appName");
    }

    @Override
    public String getPassword() {
        return System.getProperty("schemaName");
    }

    @Override
    public String getDriverClassName() {
        return null;
    }

    public void setValidateQuery(String validateQuery) {
        this.validateQuery = validateQuery;
        // The field and the pool are updated together so the stored value matches what Druid uses.
        dataSource.setValidationQuery(validateQuery);
    }

    private static final LoggerWrap logger = LoggerInit.logger;
}
