/*
 * Runs one statement of a branch and, when it fails with an SQLException, hands the statement's
 * SQL to RetryTaskManager instead of failing, keyed by the branch data source's db name. For
 * prepared statements that SQL has the bound parameters written into the text. The static retry
 * method later replays such SQL on the target data source through Spring's JdbcTemplate, and needs
 * no instance.
 */
package com.taobao.txc.resourcemanager.executor.rt;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.parser.visitor.TxcVisitorFactory;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.executor.api.IRtExecutor;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcPrepareStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.retry.RetryTaskManager;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class RtExecutor<T> implements IRtExecutor<T> {
  private static final LoggerWrap logger = LoggerInit.logger;
  private final ITxcStatement statement;
  private final ITxcConnection branch;
  private final ISqlExecutor<T> invoker;

  public RtExecutor(ITxcConnection branch, ITxcStatement statement, ISqlExecutor<T> invoker) throws SQLException {
    this.statement = statement;
    this.branch = branch;
    this.invoker = invoker;
    logger.info(String.format("%s", statement.getTargetSql()));
  }

  /**
   * For a prepared statement the text is re-parsed and bound to the statement so the
   * returned SQL carries the bound parameter values, letting it run later without them.
   */
  public String getSql() throws SQLException {
    if(statement instanceof ITxcPrepareStatement){
      ITxcVisitor spv = TxcVisitorFactory.getSqlVisitor(((ITxcPrepareStatement)this.statement).getTargetSql());
      spv.setTxcStatement(statement);
      return spv.getUserSql0();
    }else
      return this.statement.getTargetSql();
  }

  /**
   * Replays a recorded SQL string against the target data source registered under the db name
   * jdbcUrl. A null sql is a no-op.
   */
  public static void retry(String resourcegroupId, long xid, String jdbcUrl, String sql) {
    try {
      if(sql == null) return;
      logger.info(String.format("RtExecutor retry %s:%d %s", resourcegroupId, xid, sql));
      try{
        // jdbcUrl is the lookup key for the registered TXC data source; the SQL runs on its target
        // data source, with a new JdbcTemplate for each call.
        DataSource ds = TxcAtomDataSourceHelper.getTxcDataSource(jdbcUrl).getTargetDataSource();
        JdbcTemplate t = new JdbcTemplate(ds);
        t.execute(sql);
      }catch (DataAccessException e){
        // The cause of the Spring exception is cast to SQLException to read its vendor error code.
        // Code 1062 is logged and treated as done; every other code is rethrown.
        SQLException oe = (SQLException)e.getCause();
        if(oe.getErrorCode() == 1062){
          logger.info("RtExecutor retry sql:"+e.getMessage() + ":" +sql);
        }else throw oe;
      }
    } catch (Throwable thrown) {
      // Any failure, checked or not, leaves through sneakyThrow unchanged, so callers see the
      // original exception even though retry declares none.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public T execute(Object... args) throws SQLException {
    // The invoker's mock result for 0 is what the caller gets back when the statement fails but
    // its retry is accepted.
    T ret = invoker.mockExecute(0);
    try {
      ret = this.invoker.execute(statement.getTargetStatement(), args);
    }catch(SQLException e){
      String sql = getSql();
      String resourceId = branch.getTxcDataSource().getDbName();
      // A null from addRetry means the retry was not registered, so the failure is logged and the
      // original SQLException rethrown. Otherwise the exception is swallowed and the default
      // result returned.
      if(RetryTaskManager.getInstance().addRetry(resourceId, sql) == null){
        logger.error(TxcErrCode.BeginRtBranch.errCode, e.getMessage(), e);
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
