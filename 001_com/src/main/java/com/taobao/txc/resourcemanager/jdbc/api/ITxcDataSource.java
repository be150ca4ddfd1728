/*
 * A DataSource that also exposes the target pool it wraps, plus its database, application, schema
 * and group names.
 */
package com.taobao.txc.resourcemanager.jdbc.api;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface ITxcDataSource extends DataSource {
    DataSource getTargetDataSource() throws SQLException;
    
    String getDbName();
    
    String getAppName();
    
    String getSchemaName();
    
    String getGroupKey();
}
