/*
 * DataSource contract that also exposes the wrapped raw DataSource, a database key, and the URL
 * and credentials.
 */
package com.taobao.txc.resourcemanager.jdbc.api;

import javax.sql.DataSource;

public interface TxcDataSource extends DataSource {

    DataSource getRawDataSource();

    String getDbKey();

    String getUrl();

    String getUser();

    String getPassword();
}
