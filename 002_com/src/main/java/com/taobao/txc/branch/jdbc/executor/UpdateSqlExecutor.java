/*
 * Runs a plain SQL update string on any Statement and returns the affected row count. getResultAt
 * boxes a given count unchanged, so 0 stays 0.
 */
package com.taobao.txc.branch.jdbc.executor;

import com.taobao.txc.parser.api.TxcResultFetcher;

import java.sql.SQLException;
import java.sql.Statement;

public class UpdateSqlExecutor implements TxcResultFetcher<Integer> {
  private final static UpdateSqlExecutor INSTANCE = new UpdateSqlExecutor();

  private UpdateSqlExecutor() {
  }

  public final static UpdateSqlExecutor getInstance() {
    return INSTANCE;
  }

  public Integer runUpdateSql(Statement stmt, Object... parameters) throws SQLException {
    // Only parameters[0] is read and must be the SQL String. Extra elements are ignored, and an
    // empty array throws ArrayIndexOutOfBoundsException.
    return stmt.executeUpdate((String)parameters[0]);
  }

  public Integer updateSqlResult(int result) {
    return result;
  }

  @Override
  public Integer execute(Statement stmt, Object... parameters) throws SQLException {
    return runUpdateSql(stmt, parameters);
  }

  @Override
  public Integer getResultAt(int result) {
    return updateSqlResult(result);
  }
}
