/*
 * Statement contract that exposes its TxcConnection, the underlying Statement, and the SQL text
 * and key.
 */
package com.taobao.txc.resourcemanager.jdbc.api;

import java.sql.Statement;

public interface TxcStatement extends Statement {

    TxcConnection getTxcConnection();

    Statement getStatement();

    String getSqlText();

    String getSqlKey();
}
