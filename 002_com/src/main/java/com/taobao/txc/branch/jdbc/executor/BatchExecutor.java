/*
 * Runs the batch already queued on a prepared statement and returns its per-command update counts.
 * getResultAt turns one int count into the int[] shape, and execute and getResultAt only forward
 * to runBatch and batchResult.
 */
package com.taobao.txc.branch.jdbc.executor;

import com.taobao.txc.parser.api.TxcResultFetcher;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class BatchExecutor implements TxcResultFetcher<int[]> {
  private final static BatchExecutor INSTANCE = new BatchExecutor();

  private BatchExecutor() {
  }

  public final static BatchExecutor getInstance() {
    return INSTANCE;
  }

  public int[] runBatch(Statement stmt, Object... parameters) throws SQLException {
    // The cast throws ClassCastException for a plain Statement, and parameters are never read.
    PreparedStatement preStmt = (PreparedStatement) stmt;
    return preStmt.executeBatch();
  }

  /**
   * A single count becomes a one-element array, so 3 comes back as {3}.
   */
  public int[] batchResult(int result) {
    return new int[] {result};
  }

  @Override
  public int[] execute(Statement stmt, Object... parameters) throws SQLException {
    return runBatch(stmt, parameters);
  }

  @Override
  public int[] getResultAt(int result) {
    return batchResult(result);
  }
}
