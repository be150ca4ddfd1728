/*
 * A Statement that exposes its wrapped statement, owning connection wrapper, a tag and generated
 * ids.
 */
package com.taobao.txc.resourcemanager.jdbc.api;

import java.sql.Statement;

public interface StatementWrapper extends Statement {
    public ConnectionWrapper getConnectionWrapper();
    public java.sql.Statement getStatement();
    public String getTag();
    public String generateId();
}
