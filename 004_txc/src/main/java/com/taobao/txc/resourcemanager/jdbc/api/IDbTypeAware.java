package com.taobao.txc.resourcemanager.jdbc.api;

import com.taobao.txc.resourcemanager.jdbc.TxcDbType;

/**
 * Something whose SQL depends on the kind of database it runs against (MySQL, Oracle,
 * PostgreSQL ...).
 */
public interface IDbTypeAware {

    TxcDbType getDbType();

    void setDbType(TxcDbType dbType);
}
