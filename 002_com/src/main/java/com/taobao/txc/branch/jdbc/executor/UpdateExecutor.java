/*
 * Runs an update on a prepared statement whose SQL and bindings are already set, and returns the
 * row count. getResultAt boxes a given count unchanged, so 5 stays 5.
 */
package com.taobao.txc.branch.jdbc.executor;

import com.taobao.txc.parser.api.TxcResultFetcher;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class UpdateExecutor implements TxcResultFetcher<Integer> {
  private final static UpdateExecutor INSTANCE = new UpdateExecutor();

  private UpdateExecutor() {
  }

  public final static UpdateExecutor getInstance() {
    return INSTANCE;
  }

  public Integer runUpdate(Statement stmt, Object... parameters) throws SQLException {
    // Needs a PreparedStatement or the cast throws ClassCastException, and parameters are never
    // read.
    PreparedStatement preStmt = (PreparedStatement) stmt;
    return preStmt.executeUpdate();
  }

  public Integer updateResult(int result) {
    return result;
  }

  @Override
  public Integer execute(Statement stmt, Object... parameters) throws SQLException {
    return runUpdate(stmt, parameters);
  }

  @Override
  public Integer getResultAt(int result) {
    return updateResult(result);
  }
}
