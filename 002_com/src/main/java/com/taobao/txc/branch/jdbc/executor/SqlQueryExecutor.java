/*
 * Runs raw SQL text through a plain Statement and returns its ResultSet through one shared
 * instance. execute forwards to runSqlQuery and getResultAt to sqlQueryResult.
 */
package com.taobao.txc.branch.jdbc.executor;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.api.TxcResultFetcher;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlQueryExecutor implements TxcResultFetcher<ResultSet> {
  private final static SqlQueryExecutor INSTANCE = new SqlQueryExecutor();

  private SqlQueryExecutor() {
  }

  public final static SqlQueryExecutor getInstance() {
    return INSTANCE;
  }

  public ResultSet runSqlQuery(Statement stmt, Object... parameters) throws SQLException {
    // parameters[0] must be the SQL String. An empty array throws ArrayIndexOutOfBoundsException
    // and a non-String throws ClassCastException.
    return stmt.executeQuery((String)parameters[0]);
  }

  /**
   * Always throws TxcException, since an int count cannot stand in for rows.
   */
  public ResultSet sqlQueryResult(int result) {
    throw new TxcException("not support");
  }

  @Override
  public ResultSet execute(Statement stmt, Object... parameters) throws SQLException {
    return runSqlQuery(stmt, parameters);
  }

  @Override
  public ResultSet getResultAt(int result) {
    return sqlQueryResult(result);
  }
}
