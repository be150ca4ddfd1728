package com.taobao.txc.branch.jdbc.executor;

import com.taobao.txc.parser.api.TxcResultFetcher;

import java.sql.SQLException;
import java.sql.Statement;

public class UpdateAutoKeyExecutor implements TxcResultFetcher<Integer> {
  private final static UpdateAutoKeyExecutor INSTANCE = new UpdateAutoKeyExecutor();

  private UpdateAutoKeyExecutor() {
  }

  public final static UpdateAutoKeyExecutor getInstance() {
    return INSTANCE;
  }

  public Integer runUpdateAutoKeys(Statement stmt, Object... parameters) throws SQLException {
    // Expects parameters[0] as the SQL String and parameters[1] as an Integer flag such as
    // Statement.RETURN_GENERATED_KEYS. The (int) cast unboxes, so a null second element throws
    // NullPointerException.
    return stmt.executeUpdate((String)parameters[0], (int)parameters[1]);
  }

  public Integer updateAutoKeysResult(int result) {
    return result;
  }

  @Override
  public Integer execute(Statement stmt, Object... parameters) throws SQLException {
    return runUpdateAutoKeys(stmt, parameters);
  }

  @Override
  public Integer getResultAt(int result) {
    return updateAutoKeysResult(result);
  }
}
