/*
 * Prepared-statement contract that joins TxcStatement with PreparedStatement and adds access to
 * bound parameter values, the full SQL text and the parameter count.
 */
package com.taobao.txc.resourcemanager.jdbc.api;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface TxcPreparedStatement extends TxcStatement, PreparedStatement {

   Object getParameterValue(int index, int txIdx);

   String getFullSql() throws SQLException;

   int getParameterCount() throws SQLException;
}
