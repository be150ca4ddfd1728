/*
 * A DataSource exposing its wrapped target plus URL, user, password and driver class name.
 */
package com.taobao.txc.resourcemanager.jdbc.api;

import javax.sql.DataSource;

public interface DataSourceWrapper extends DataSource {
    public DataSource getTargetDataSource();
    public String getUrl();
    public String getUser();
    public String getPassword();
    public String getDriverClassName();
}
