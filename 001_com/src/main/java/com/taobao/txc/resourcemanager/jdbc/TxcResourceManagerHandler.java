/*
 * Wraps a target JDBC connection with distributed-transaction bookkeeping. It lazily builds a
 * per-connection runtime context bound to the current global xid, turns primary-key values into
 * lock-key strings, and asks the resource manager to check read locks or to register a branch in
 * commit-in-phase-one mode. Failures whose message marks a lock conflict become
 * TxcLockConflictException, which the retry variant catches and spins on until registration
 * succeeds. Registration and status reporting both require the thread to be inside a transaction,
 * and reporting uses the branch id a prior registration stored in the context. The database type
 * is read from a Druid pool, with MySQL as the fallback.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.alibaba.druid.pool.DruidDataSource;
import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.ResourceManager;
import com.taobao.txc.resourcemanager.TxcResourceManagerImpl;
import com.taobao.txc.resourcemanager.executor.SpinLockHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * TXC连接的基础实现类
 * 
 */
public abstract class TxcResourceManagerHandler implements ITxcConnection {

    /** log */
    private final static LoggerWrap logger = LoggerInit.logger;
    
    /** original target connection */
    protected final Connection conn;

    /** wrapped datasource */
    protected final ITxcDataSource txcDs;

    /** TXC运行时信息 */
    protected TxcRuntimeContext txcContext = null;
    
    /** reference to rm */
    private final ResourceManager rm;
    
    /**
     * 默认构造
     * 
     * @param conn
     * @param ds
     */
    public TxcResourceManagerHandler(Connection conn, ITxcDataSource ds) {
        // The resource manager is fetched once at construction, and every lock, registration and
        // report call on this connection goes through it.
        this.rm = TxcResourceManagerImpl.getTxcResourceManager();
        this.conn = conn;
        this.txcDs = ds;
    }

    @Override
    public ITxcDataSource getTxcDataSource() throws SQLException {
        return this.txcDs;
    }

    @Override
    public Connection getTargetConnection() {
        return conn;
    }

    @Override
    public TxcRuntimeContext getTxcRuntimeContext() {
        // The context is created on first use and then kept for the life of the connection, so its
        // xid is whatever was current at that first call.
        if (txcContext == null) {
            txcContext = new TxcRuntimeContext();
            txcContext.setXid(TxcContext.getCurrentXid());
        }

        return txcContext;
    }

    @Override
    public String getWriteKeys(String tableName, List<List<TxcField>> pks) {
        // A null or empty key list yields null, which queryReadLocks treats as nothing to check.
        if (pks == null || pks.size() == 0) {
            return null;
        }

        // Format is the table name, a colon, then one entry per row joined by commas, with each
        // row's columns joined by "+" in parseFields; rows [1,a] and [2,b] of table t give
        // "t:1+a,2+b".
        StringBuilder sb = new StringBuilder();
        sb.append(tableName);
        sb.append(":");
        boolean flag = false;
        for (List<TxcField> pk : pks) {
            if (flag) {
                sb.append(",");
            } else {
                flag = true;
            }
            sb.append(parseFields(pk));
        }

        return sb.toString();
    }

    @Override
    public String getWriteKeys(TxcTable table) {
        // Each field returned by pkRows becomes one comma-separated entry, so fields with values 5
        // and 6 in table t give "t:5,6".
        if (table.linesNum() == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(table.getTableName());
        sb.append(":");
        boolean flag = false;
        for (TxcField field : table.pkRows()) {
            if (flag) {
                sb.append(",");
            } else {
                flag = true;
            }
            sb.append(field.getValue());
        }

        return sb.toString();
    }

    @Override
    public void queryReadLocks(ITxcStatement st, String writeKeys, ITxcVisitor sqlVisitor) throws SQLException {
        // With no keys there is no resource manager call and no log line.
        if (writeKeys == null || writeKeys.isEmpty()) {
            return ;
        }

        
        String xid = null;
        try {
            xid = TxcContext.getCurrentXid();
            // The numeric transaction id is parsed from the xid and, together with the database
            // name, scopes the read-lock query.
            long tranId = TxcXID.getTransactionId(xid);
            String dbname = getTxcDataSource().getDbName();
            rm.queryReadLocks(dbname, tranId, writeKeys);
        } catch (Throwable e) {
            // The handler always throws, either a lock conflict or an SQLException, so the success
            // log below is reached only when the query passes.
            handlLockConfictException(e, writeKeys);
        }
        
        logger.info(
                String.format("[%d] queryReadLocks ok [%s] [%s] [%s] [%s]", 
                        TxcContext.getTransactionId(),
                        sqlVisitor.getSQLExplain().getSqlType(),
                        writeKeys,
                        xid,
                        st.getRtFromStart()));
    }

    @Override
    public TxcRuntimeContext registTrxBranch(String businessKey) throws SQLException {
        checkTxcContext();
        
        // A branch is registered only if the context has not already registered one, so repeated
        // calls on one connection reuse the first branch id.
        TxcRuntimeContext context = getTxcRuntimeContext();
        try {
            if (!context.isRegistBranch()) {
                String dbname = getTxcDataSource().getDbName();
                // The key is whatever the caller passes; registTrxBranchWithLocks passes its write
                // keys here.
                long branch_id = rm.register(dbname, businessKey, CommitMode.COMMIT_IN_PHASE1);
                context.setBranchId(branch_id);
            }

        } catch (Throwable e) {
            String errLog = String
                    .format("registTrxBranch error %s [%s], message:%s",
                            context.getXid(), businessKey, e.getMessage());
            // An error is logged only when no key was given; keyed failures are left to callers
            // such as registTrxBranchWithLocks, which may classify them as lock conflicts.
            if(businessKey == null){
            	logger.error("",errLog,e);
            }
            // The original exception is kept as the cause, because handlLockConfictException
            // inspects getCause first.
            throw new SQLException(errLog, e);
        } finally {
            // The cost is logged whether or not registration succeeded; on failure the branch id
            // shown may be unset.
            logger.info(String.format("[%d:%d] regist branch [%s], " + "cost %d ms.", TxcContext.getTransactionId(),
                    context.getBranchId(), businessKey, context.getRTFromLastPoint()));
        }

        return context;
    }

    @Override
    public TxcRuntimeContext registTrxBranchWithLocks(String writeKeys) throws SQLException {
        TxcRuntimeContext context = null;
        try {
            // registTrxBranch wraps failures in SQLException, and the handler unwraps the cause to
            // tell lock conflicts apart from other errors.
            context = registTrxBranch(writeKeys);
        } catch (Throwable e) {
            handlLockConfictException(e, writeKeys);
        }

        return context;
    }

    @Override
    public TxcRuntimeContext registTrxBranchWithLocksRetry(String writeKeys) throws SQLException {
        // Retries have no limit: only lock conflicts loop, with SpinLockHelper deciding the pause,
        // while any other SQLException leaves the loop by propagating.
        SpinLockHelper sh = new SpinLockHelper();
        TxcRuntimeContext context = null;
        while (true) {
            try {
                context = registTrxBranchWithLocks(writeKeys);
                break;
            } catch (TxcLockConflictException e) {
                sh.sleep(e);
            }
        }

        return context;
    }
    
    @Override
    public void reportBranchStatus(boolean status) throws SQLException {
        checkTxcContext();
        
        TxcRuntimeContext context = getTxcRuntimeContext();
        try {
            String dbname = getTxcDataSource().getDbName();
            // Uses the branch id stored in the context by an earlier registTrxBranch call, and
            // passes null as the final argument.
            rm.reportStatus(context.getBranchId(), status, dbname, null);
        } catch (Throwable e) {
            String errLog = String.format("reportBranchStatus error %s:%d", context.getXid(),
                    context.getBranchId());
            logger.error("", errLog, e);
            throw new SQLException(errLog, e);
        } finally {
            logger.info(String.format("[%d:%d] report %b, cost %d ms.", TxcContext.getTransactionId(),
                    context.getBranchId(), status, context.getRTFromLastPoint()));
        }
    }

    /*=======================================
     * inner methods
     *======================================*/
    private void checkTxcContext() throws SQLException {
        // This is the shared guard for registration and reporting, and it fails when the thread is
        // not inside a transaction.
        if (!TxcContext.inTxcTransaction()) {
            throw new SQLException("should 'set txc env' first.");
        }
    }
    
    /**
     * 拼接多个field的值
     * 
     * @param fields
     * @return
     */
    private String parseFields(List<TxcField> fields) {
        // Values are joined with "+", so 1 and a give "1+a"; an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        boolean flag = false;
        for (TxcField field : fields) {
            if (flag) {
                sb.append("+");
            } else {
                flag = true;
            }
            sb.append(field.getValue());
        }

        return sb.toString();
    }
    
    /**
     * Every path ends by throwing, and callers rely on that to skip their success handling.
     */
    private void handlLockConfictException(Throwable e, String writeKeys) throws SQLException {
        String xid = TxcContext.getCurrentXid();
        // Callers usually pass an SQLException wrapper, so the cause is examined first; e itself
        // is used when there is no cause.
        Throwable ex = e.getCause();
        if(ex == null){
            ex = e;
        }
        // An error that is not a TxcException is rethrown as is if it is already an SQLException,
        // and is otherwise wrapped in one.
        if (ex == null || !(ex instanceof TxcException)) {
            logger.info("error message:", ex.getMessage());
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw new SQLException(e);
            }
        }

        TxcException te = (TxcException)ex;
        String exMessage = te.getMessage();
        // A TxcException without a message is replaced by its cause (thrown as is when it is an
        // SQLException) or by a generic SQLException.
        if (exMessage == null) {
            Throwable cause = te.getCause();
            logger.info("TxcException without message. Cause: " + cause);
            if (cause == null) {
                throw new SQLException("Unknown TxcException");
            } else if (cause instanceof SQLException) {
                throw (SQLException) cause;
            }
            throw new SQLException(cause);
        }
        // Three message fragments count as lock conflicts: "query lock", "get local lock" and
        // "cluster operation fail". Each is thrown as TxcLockConflictException wrapping the
        // original e, which the retry loop catches.
        if (te.getMessage().contains("query lock")) {
            // query exception
            logger.info(String.format("[%d] Lock confict [%s] [%s]", 
                    TxcContext.getTransactionId(),
                    writeKeys,
                    xid));
            throw new TxcLockConflictException(e);
        } else if (te.getMessage().contains("get local lock")) {
            // register exception
            logger.info(String.format("[%d] Lock confict [%s] [%s]", 
                    TxcContext.getTransactionId(),
                    writeKeys,
                    xid));
            throw new TxcLockConflictException(e);
        } else if (te.getMessage().contains("cluster operation fail")) {
            // call cluster fail
            logger.info(String.format("[%d] Lock confict cluster [%s] [%s]", 
                    TxcContext.getTransactionId(),
                    writeKeys,
                    xid));
            throw new TxcLockConflictException(e);
        } else {
            // Any other TxcException message is treated like a non-Txc error.
            logger.info("error message:", ex.getMessage());
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw new SQLException(e);
            }
        }
    }

    @Override
    public TxcDbType getDsType() throws SQLException {
        try {
            DataSource ds = txcDs.getTargetDataSource();
            // Only Druid pools are inspected; any other pool, and any error, ends with MYSQL.
            if (ds instanceof DruidDataSource) {
                String dbType = ((DruidDataSource) ds).getDbType();
                if ("mysql".equals(dbType)) {
                    return TxcDbType.MYSQL;
                }
                else if ("oracle".equals(dbType)) {
                    return TxcDbType.ORACLE;
                }
                else if ("petadata".equalsIgnoreCase(dbType)) {
                    return TxcDbType.PETADATA;
                }
                else  if ("oceanbase".equals(dbType)) {
                    return TxcDbType.OCEANBASE;
                }
                else if ("h2".equals(dbType)) {
                    return TxcDbType.H2;
                }
                else if ("postgresql".equals(dbType)) {
                    return TxcDbType.POSTGRESQL;
                }

                // When Druid reports an unrecognised type, the driver metadata is asked, and only
                // a PostgreSQL product name is recognised there.
                String databaseName = getTargetConnection().getMetaData().getDatabaseProductName();
                if ("PostgreSQL".equalsIgnoreCase(databaseName)) {
                    return TxcDbType.POSTGRESQL;
                }
            }

        } catch (Throwable ingore) {
            // Errors are logged and swallowed, and the result is still MYSQL.
            logger.error("getDsType error",ingore.getMessage());
        }
        
        return TxcDbType.MYSQL;
    }
}
