/*
 * Runs an update from SQL text plus the indexes of the columns whose generated values should be
 * returned, and returns the row count. getResultAt boxes an int count unchanged.
 */
package com.taobao.txc.branch.jdbc.executor;

import com.taobao.txc.parser.api.TxcResultFetcher;

import java.sql.SQLException;
import java.sql.Statement;

public class UpdateKeysExecutor implements TxcResultFetcher<Integer> {
  private final static UpdateKeysExecutor INSTANCE = new UpdateKeysExecutor();

  private UpdateKeysExecutor() {
  }

  public final static UpdateKeysExecutor getInstance() {
    return INSTANCE;
  }

  public Integer runUpdateWithKeys(Statement stmt, Object... parameters) throws SQLException {
    // parameters[0] must be the SQL String and parameters[1] an int[] of column indexes, so {sql,
    // new int[]{1}} asks for the first column's keys.
    return stmt.executeUpdate((String)parameters[0], (int[])parameters[1]);
  }

  public Integer updateWithKeysResult(int result) {
    return result;
  }

  @Override
  public Integer execute(Statement stmt, Object... parameters) throws SQLException {
    return runUpdateWithKeys(stmt, parameters);
  }

  @Override
  public Integer getResultAt(int result) {
    return updateWithKeysResult(result);
  }
}
