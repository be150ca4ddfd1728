/*
 * Wraps a pooled JDBC DataSource, either Druid or HikariCP, so that every connection it hands out
 * is a TxcConnection tied to this wrapper. At construction it picks the pool type and looks up, by
 * reflection, the pool's own setter and getter methods. The public configuration setters are then
 * forwarded through those handles. The first getConnection call lazily registers this data source
 * with a TxcAtomDataSourceHelper, using the pool's JDBC URL as the database name. The remaining
 * DataSource methods delegate straight to the wrapped pool.
 */
package com.taobao.txc.datasource.cobar;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.exception.TxcUnSupportException;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class TxcDataSource implements ITxcDataSource {

    private static final LoggerWrap logger = LoggerInit.logger;

    private static final String DRUID_DATASOURCE_CLASS = "com.alibaba.druid.pool.DruidDataSource";
    /**
     * Druid is matched by substring, so any class whose name contains this marker counts as Druid,
     * while HikariCP needs an exact class-name match.
     */
    private static final String DRUID_DATASOURCE_MARKER = "DruidDataSource";
    private static final String HIKARI_DATASOURCE_CLASS = "com.zaxxer.hikari.HikariDataSource";
  
    private final DataSource targetDataSource;
    /**
     * Volatile so that the unlocked first check in getConnection sees true only after the helper
     * has finished its init under the lock.
     */
    private volatile boolean isInit = false;

    private final TxcAtomDataSourceHelper dsHelper = new TxcAtomDataSourceHelper();

    /**
     * Default health-check query, pushed into the pool only by the no-argument constructor.
     */
    private String validateQuery = "SELECT 'x'";
    /**
     * Filled by initDruidMethods or initHikariMethods. setDbType stays null for HikariCP, so
     * calling setDbType on a Hikari-backed instance throws the unsupported-DataSource exception.
     */
    private Method setDriverClassName,setUrl, setUsername, setPassword, setDbType, setValidateQuery, getDbName;

    /**
     * Deprecated : use another constructor to pass DataSource now
     */
    @Deprecated
    public TxcDataSource() {
        // Needs Druid on the classpath. The method handles must be looked up before
        // setValidateQuery runs, because invokeSetterMethod throws on a null handle.
        this.targetDataSource = initDruidDataSource();
        initDruidMethods(targetDataSource.getClass());
        setValidateQuery(validateQuery);
    }

    public TxcDataSource(DataSource dataSource) {
        this.targetDataSource = dataSource;
        // isSupportedDataSource fills the method handles as a side effect. A null dataSource fails
        // here on getClass().
        if (!isSupportedDataSource(dataSource)) {
            throw getUnsupportedDataSourceException();
        }
    }

    private DataSource initDruidDataSource() {
        try {
            Class clz = Class.forName(DRUID_DATASOURCE_CLASS);
            Constructor constructor = clz.getConstructor();
            return (DataSource) constructor.newInstance();
        } catch (Exception ex) {
            String errorMessage = "Failed to loadDefaultDataSource";
            logger.error("Unknown", errorMessage, ex);
            throw new TxcException(errorMessage + " " + ex.getMessage());
        }
    }

    /**
     * A null handle means the pool type has no such property. Any reflective failure, including
     * one thrown by the pool's setter, is logged and rethrown as TxcException naming the method.
     */
    private void invokeSetterMethod(Method method, String param) {
        if (method == null) {
            throw getUnsupportedDataSourceException();
        }
        try {
            method.invoke(targetDataSource,param);
        } catch (Exception ex) {
            String errorMessage = "Failed to " + method;
            logger.error("Unknown", errorMessage, ex);
            throw new TxcException(errorMessage + " " + ex.getMessage());
        }
    }

    private String invokeGetterMethod(Method method) {
        if (method == null) {
            throw getUnsupportedDataSourceException();
        }
        try {
            // The getter is expected to return a String. Both pool types map it to their JDBC URL
            // getter.
            return (String) method.invoke(targetDataSource);
        } catch (Exception ex) {
            String errorMessage = "Failed to " + method;
            logger.error("Unknown", errorMessage, ex);
            throw new TxcException(errorMessage + " " + ex.getMessage());
        }
    }

    private boolean isSupportedDataSource(DataSource dataSource) {
        Class dataSourceClz = dataSource.getClass();
        if (dataSourceClz.getName().contains(DRUID_DATASOURCE_MARKER)) {
            initDruidMethods(dataSourceClz);
            return true;
        } else if (HIKARI_DATASOURCE_CLASS.equals(dataSourceClz.getName())) {
            initHikariMethods(dataSourceClz);
            return true;
        } else {
            return false;
        }
    }

    private void initHikariMethods(Class dataSourceClz) {
        try {
            this.setDriverClassName = dataSourceClz.getMethod("setDriverClassName", String.class);
            this.setUrl = dataSourceClz.getMethod("setJdbcUrl", String.class);
            this.setUsername = dataSourceClz.getMethod("setUsername", String.class);
            this.setPassword = dataSourceClz.getMethod("setPassword", String.class);
            this.setDbType = null;
            this.setValidateQuery = dataSourceClz.getMethod("setConnectionTestQuery", String.class);
            this.getDbName = dataSourceClz.getMethod("getJdbcUrl");
        } catch (NoSuchMethodException ex) {
            logger.error("Unknown", ex.getMessage());
            throw new TxcException(ex);
        }
    }

    private void initDruidMethods(Class dataSourceClz) {
        try {
            this.setDriverClassName = dataSourceClz.getMethod("setDriverClassName", String.class);
            this.setUrl = dataSourceClz.getMethod("setUrl", String.class);
            this.setUsername = dataSourceClz.getMethod("setUsername", String.class);
            this.setPassword = dataSourceClz.getMethod("setPassword", String.class);
            this.setDbType = dataSourceClz.getMethod("setDbType", String.class);
            this.setValidateQuery = dataSourceClz.getMethod("setValidationQuery", String.class);
            this.getDbName = dataSourceClz.getMethod("getUrl");
        } catch (NoSuchMethodException ex) {
            logger.error("Unknown", ex.getMessage());
            throw new TxcException(ex);
        }
    }



    @Override
    public Connection getConnection() throws SQLException {
        // Double-checked init: only the first caller resolves the db name and calls dsHelper.init.
        // isInit is set last, so if init throws, the flag stays false and the next call retries.
        if (!isInit) {
            synchronized (this) {
                if (!isInit) {
                    String dbName = getDbName();
                    dsHelper.init(this, dbName, null);
                    logger.info("TxcDataSource:[" + dbName + "] init success.");
                    isInit = true;
                }
            }
        }

        // Each call takes a fresh connection from the pool and wraps it together with this data
        // source.
        Connection tddlConn = targetDataSource.getConnection();

        return new TxcConnection(tddlConn, this);
    }

    @Override
    public DataSource getTargetDataSource() throws SQLException {
        return targetDataSource;
    }
  
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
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
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return targetDataSource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return targetDataSource.isWrapperFor(iface);
    }

    public void setDriverClassName(String driverClass) {
        invokeSetterMethod(setDriverClassName, driverClass);
    }

    public void setUrl(String jdbcUrl) {
        invokeSetterMethod(setUrl, jdbcUrl);
    }

    public void setUsername(String username) {
        invokeSetterMethod(setUsername, username);
    }

    public void setPassword(String password) {
        invokeSetterMethod(setPassword, password);
    }

    public void setDbType(String dbType) {
        invokeSetterMethod(setDbType, dbType);
    }

    @Override
    public String getDbName() {
        return invokeGetterMethod(getDbName);
    }

    @Override
    public String getAppName() {
        // Read from JVM system properties. Returns null when the property is not set.
        return System.getProperty("appName");
    }

    @Override
    public String getSchemaName() {
        return System.getProperty("schemaName");
    }

    @Override
    public String getGroupKey() {
        return null;
    }

    public String getValidateQuery() {
        return validateQuery;
    }

    public void setValidateQuery(String validateQuery) {
        // The field is updated before forwarding, so it keeps the new value even if the pool
        // setter throws.
        this.validateQuery = validateQuery;
        invokeSetterMethod(setValidateQuery, validateQuery);
    }

    private TxcException unsupportedDataSourceException = null;

    /**
     * Built lazily on first need and then reused, so every later unsupported call throws the same
     * instance with the same message.
     */
    private TxcException getUnsupportedDataSourceException() {
        if (unsupportedDataSourceException == null) {
            unsupportedDataSourceException =
                new TxcException("Unsupported DataSource " + targetDataSource.getClass() + ":" + targetDataSource);
        }
        return unsupportedDataSourceException;
    }
}
