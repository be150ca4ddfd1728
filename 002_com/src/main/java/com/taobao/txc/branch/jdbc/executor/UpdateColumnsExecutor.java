/*
 * Runs an update from SQL text plus the names of the columns whose generated values should be
 * returned, and gives back the row count. getResultAt boxes an int count unchanged.
 */
package com.taobao.txc.branch.jdbc.executor;

import com.taobao.txc.parser.api.TxcResultFetcher;

import java.sql.SQLException;
import java.sql.Statement;

public class UpdateColumnsExecutor implements TxcResultFetcher<Integer> {
  private final static UpdateColumnsExecutor INSTANCE = new UpdateColumnsExecutor();

  private UpdateColumnsExecutor() {
  }

  public final static UpdateColumnsExecutor getInstance() {
    return INSTANCE;
  }

  public Integer runUpdateColumns(Statement stmt, Object... parameters) throws SQLException {
    // parameters[0] is the SQL String and parameters[1] a String[] of column names. A shorter
    // array or other types fail before the driver is called.
    return stmt.executeUpdate((String)parameters[0], (String[])parameters[1]);
  }

  public Integer updateColumnsResult(int result) {
    return result;
  }

  @Override
  public Integer execute(Statement stmt, Object... parameters) throws SQLException {
    return runUpdateColumns(stmt, parameters);
  }

  @Override
  public Integer getResultAt(int result) {
    return updateColumnsResult(result);
  }
}
