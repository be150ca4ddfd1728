package com.taobao.txc.resourcemanager.executor.rt;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.error.ErrorCode;
import com.taobao.txc.parser.sql.ParserUtil;
import com.taobao.txc.parser.sql.visitor.StatementParser;
import com.taobao.txc.resourcemanager.executor.base.TxcExecutor;
import com.taobao.txc.resourcemanager.jdbc.DataSourceRegistry;
import com.taobao.txc.resourcemanager.jdbc.invoker.base.Invoker;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;
import com.taobao.txc.resourcemanager.statement2.ExceptionReportingStatement;
import com.taobao.txc.resourcemanager.retry.RetryTaskManager;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs a statement and, when it fails with a SQLException, hands the rendered SQL to the retry
 * manager instead of failing the caller.
 */
public class RtExecutor<T> implements TxcExecutor<T> {
  private static final LoggerWrap logger = LoggerInit.logger;
  private final TxcStatement statement;
  private final TxcConnection branch;
  private final Invoker<T> invoker;

  public RtExecutor(TxcConnection branch, TxcStatement statement, Invoker<T> invoker){
    this.statement = statement;
    this.branch = branch;
    this.invoker = invoker;
    logger.info(String.format("%s", statement.getSqlText()));
  }

  /**
   * For an ExceptionReportingStatement the text is re-parsed and bound to the statement so the
   * returned SQL carries the bound parameter values, letting it run later without them.
   */
  public String getSql() throws SQLException {
    if(statement instanceof ExceptionReportingStatement){
      StatementParser spv = ParserUtil.createParser(((ExceptionReportingStatement)this.statement).getSqlText());
      spv.bind(statement);
      return spv.toSql();
    }else
      return this.statement.getSqlText();
  }

  /**
   * Replays a recorded SQL string against the data source registered for jdbcUrl. A null sql is a
   * no-op.
   */
  public static void retry(String resourcegroupId, long xid, String jdbcUrl, String sql) {
    try {
      if(sql == null) return;
      logger.info(String.format("RtExecutor retry %s:%d %s", resourcegroupId, xid, sql));
      try{
        DataSource ds = DataSourceRegistry.lookup(jdbcUrl).getDataSource();
        JdbcTemplate t = new JdbcTemplate(ds);
        t.execute(sql);
      }catch (DataAccessException e){
        // Error code 1062 is treated as already applied and only logged, so a replay that has
        // already taken effect does not fail again. Any other error is rethrown unchecked.
        SQLException oe = (SQLException)e.getCause();
        if(oe.getErrorCode() == 1062){
          logger.info("RtExecutor retry sql:"+e.getMessage() + ":" +sql);
        }else throw oe;
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public T execute(Object... args) throws SQLException {
    // If the invoke fails and the retry is accepted, the caller receives this default result
    // rather than the statement's own result.
    T ret = invoker.getDefaultResult(0);
    try {
      ret = this.invoker.invoke(statement.getStatement(), args);
    }catch(SQLException e){
      String sql = getSql();
      String resourceId = branch.getDataSource();
      // A null from addRetry means the retry was not queued, so the original exception is logged
      // and rethrown.
      if(RetryTaskManager.getInstance().addRetry(resourceId, sql) == null){
        logger.error(ErrorCode.BeginRtBranch.errCode, e.getMessage(), e);
        throw e;
      }
    }
    return ret;
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    throw (E) thrown;
  }
}
