/*
 * Runs a prepared statement's query and hands back its ResultSet through one shared instance with
 * no fields. execute forwards to runQuery and getResultAt to queryResult.
 */
package com.taobao.txc.branch.jdbc.executor;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.api.TxcResultFetcher;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class QueryExecutor implements TxcResultFetcher<ResultSet> {
  private final static QueryExecutor INSTANCE = new QueryExecutor();

  private QueryExecutor() {
  }

  public final static QueryExecutor getInstance() {
    return INSTANCE;
  }

  public ResultSet runQuery(Statement stmt, Object... parameters) throws SQLException {
    // The cast fails with ClassCastException on a plain Statement, and parameters are not read, so
    // bindings must already be set on the statement.
    PreparedStatement preStmt = (PreparedStatement) stmt;
    return preStmt.executeQuery();
  }

  /**
   * No ResultSet can be built from an int, so every call throws TxcException.
   */
  public ResultSet queryResult(int result) {
    throw new TxcException("not support");
  }

  @Override
  public ResultSet execute(Statement stmt, Object... parameters) throws SQLException {
    return runQuery(stmt, parameters);
  }

  @Override
  public ResultSet getResultAt(int result) {
    return queryResult(result);
  }
}
