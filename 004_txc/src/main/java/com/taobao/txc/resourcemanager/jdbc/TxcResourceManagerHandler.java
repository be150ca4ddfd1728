/*
 * Bridges a JDBC connection to the distributed transaction resource manager: it builds lock keys
 * from parsed table rows, checks read locks for locking selects, registers this database as a
 * transaction branch and reports the branch outcome. The global transaction id comes from
 * TxcContext, and the branch id is kept in a per-connection runtime context that is created on
 * first use. Lock failures returned by the resource manager are sorted by message into
 * TxcLockConflictException, which the retry variant catches so it can wait and register again;
 * other failures surface as SQLException. Registering and reporting both require an active
 * transaction context.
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

import javax.sql.DataSource;

/**
 * invoke TxcResourceManagerImpl by jdbc TxcConnection
 *
 */
public abstract class TxcResourceManagerHandler implements ITxcConnection{

    private static final LoggerWrap logger = LoggerInit.logger;
    protected final Connection conn;
    protected final ITxcDataSource txcDs;
    protected TxcRuntimeContext txcContext = null;
    /**
     * Resource manager obtained when the handler is built; every lock query, registration and
     * status report of this connection goes through it.
     */
    private final ResourceManager rm = TxcResourceManagerImpl.getTxcResourceManager();

    public TxcResourceManagerHandler(Connection targetConnection, ITxcDataSource targetDataSource) {
        this.conn = targetConnection;
        this.txcDs = targetDataSource;
    }
    @Override
    public ITxcDataSource getTxcDataSource() throws SQLException {
        return txcDs;
    }

    @Override
    public Connection getTargetConnection() {
        return conn;
    }

    @Override
    public TxcRuntimeContext getTxcRuntimeContext() {
        // The context is created lazily, once per connection, and the xid is captured at that
        // moment, so a context built before a global transaction started keeps whatever TxcContext
        // returned then.
        if (txcContext == null)
        {
            txcContext = new TxcRuntimeContext();
            txcContext.setXid(TxcContext.getCurrentXid());
        }
        return txcContext;
    }

    /**
     * get sql write keys
     */
    @Override
    public String getWriteKeys(TxcTable table) {
        // A table with no rows produces no lock key at all, so callers get null rather than a bare
        // "table:".
        if ( table.linesNum() == 0 ){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(table.getTableName());
        sb.append(":");
        boolean flag = false;
        // Each primary-key field value is appended after the table name, separated by commas: a
        // table named orders with key values 3 and 8 yields "orders:3,8".
        for (TxcField field : table.pkRows()) {
            if ( flag ){
                sb.append(",");
            }else{
                flag = true;;
            }
            sb.append(field.getValue());
        }
        return sb.toString();
    }

    /**
     * If select for update, check and waiting write locks
     */
    @Override
    public void queryReadLocks(ITxcStatement st, String writeKeys, ITxcVisitor sqlVisitor) throws SQLException {
        // With no keys there is nothing to lock, so the resource manager is not contacted.
        if (writeKeys == null || writeKeys.isEmpty()) {
            return;
        }

        String xid = null;
        try {
            xid = TxcContext.getCurrentXid();
            // The numeric transaction id is parsed out of the xid string for the resource manager
            // call.
            long tranId = TxcXID.getTransactionId(xid);
            String dbname = getTxcDataSource().getDbName();
            this.rm.queryReadLocks(dbname, tranId, writeKeys);
        } catch (Throwable e) {
            // A conflict here becomes TxcLockConflictException and any other failure is rethrown
            // as SQLException, so the success log below is reached only when the check passed.
            handlLockConfictException(e, writeKeys);
        }

        logger.info(String.format("[%d] queryReadLocks ok [%s] [%s] [%s] [%s]", TxcContext.getTransactionId(), sqlVisitor.getSQLExplain().getSqlType(),
                writeKeys, xid, st.getRtFromStart()));
    }

    /**
     * branch regist
     * @param businessKey This is write keys when write sql to generate lock key, Or as name field if MT
     */
    @Override
    public TxcRuntimeContext registTrxBranch(String businessKey) throws SQLException {

        // Fails with SQLException before touching the resource manager when no global transaction
        // is bound to the thread.
        checkTxcContext();

        TxcRuntimeContext context = getTxcRuntimeContext();
        try {
            // Registration happens at most once per runtime context; later statements on the same
            // connection reuse the branch id already stored.
            if (!context.isRegistBranch()) {
                long branch_id;
                String dbname = getTxcDataSource().getDbName();
                // Registers with the database name as the resource key and the business key as
                // lock keys, committing locally in phase one.
                branch_id = this.rm.register(dbname, businessKey, CommitMode.COMMIT_IN_PHASE1);
                context.setBranchId(branch_id);
            }
        } catch (Throwable e) {
            String errLog = String.format("registTrxBranch error %s [%s], message:%s", context.getXid(), businessKey, e.getMessage());
            // Only a registration without keys is logged as an error here; failures with keys are
            // left to the caller, which may treat them as lock conflicts.
            if ( businessKey == null ){
                logger.error("", errLog, e);
            }
            throw new SQLException(errLog, e);
        } finally {
            // Logged on success and on failure alike, with the time since the context's last
            // point.
            logger.info(String.format("[%d:%d] regist branch [%s], cost %d ms.", TxcContext.getTransactionId(), context.getBranchId(),
                    businessKey, context.getRTFromLastPoint()));
        }

        return context;
    }

    @Override
    public TxcRuntimeContext registTrxBranchWithLocks(String writeKeys) throws SQLException {
        TxcRuntimeContext context = null;
        try {
            context = registTrxBranch(writeKeys);
        } catch (Throwable e) {
            // The handler always throws, so a context is returned only when registration
            // succeeded, and conflicts can be told apart from other errors.
            handlLockConfictException(e, writeKeys);
        }
        return context;
    }

    public TxcRuntimeContext registTrxBranchWithLocksRetry(String writeKeys) throws SQLException {
        SpinLockHelper sh = new SpinLockHelper();
        TxcRuntimeContext context = null;
        // Loops until registration succeeds; only lock conflicts are retried, each after
        // SpinLockHelper.sleep, while every other exception leaves the loop.
        while(true){
            try {
                context = registTrxBranchWithLocks(writeKeys);
                break;
            }catch(TxcLockConflictException e ){
                sh.sleep(e);
            }
        }
        return context;
    }

    /**
     * report branch status
     * @param status false: branch fail, true: branch success
     * @throws SQLException
     */
    public void reportBranchStatus(boolean status) throws SQLException {
        checkTxcContext();

        TxcRuntimeContext context = getTxcRuntimeContext();

        try {
            String dbname = getTxcDataSource().getDbName();
            // Reports against the branch id held in the runtime context, which is set only by
            // registTrxBranch on this connection.
            this.rm.reportStatus(context.getBranchId(), status, dbname, null);
        } catch (Throwable e) {
            String errLog = String.format("reportBranchStatus error %s:%d", context.getXid(),context.getBranchId());
            logger.error("", errLog, e);
            throw new SQLException(errLog, e);
        }finally {
            logger.info(String.format("[%d:%d] report %b, cost %d ms.", TxcContext.getTransactionId(), context.getBranchId(),
                    status, context.getRTFromLastPoint()));
        }
    }

    private void checkTxcContext() throws SQLException {
        if (!TxcContext.inTxcTransaction()){
            throw new SQLException("should 'set txc env' first.");
        }
    }

    private void handlLockConfictException(Throwable e, String writeKeys) throws SQLException {
        String xid = TxcContext.getCurrentXid();
        // Looks at the direct cause when there is one, otherwise at the exception itself; only one
        // level is unwrapped.
        Throwable ex = e.getCause();
        if ( ex == null ){
            ex = e;
        }
        if (ex != null && ex instanceof TxcException) {
            TxcException te = (TxcException) ex;

            // Three message fragments mark a lock conflict: "query lock", "get local lock" and
            // "cluster operation fail"; each produces a TxcLockConflictException that wraps the
            // original exception.
            if (te.getMessage().contains("query lock")) {
                logger.info(String.format("[%d] Lock confict [%s] [%s]", TxcContext.getTransactionId(), writeKeys, xid ));
                throw new TxcLockConflictException(e);
            }
            if (te.getMessage().contains("get local lock")) {
                logger.info(String.format("[%d] Lock confict [%s] [%s]", TxcContext.getTransactionId(), writeKeys, xid ));
                throw new TxcLockConflictException(e);
            }
            if (te.getMessage().contains("cluster operation fail")) {
                logger.info(String.format("[%d] Lock confict cluster [%s] [%s]", TxcContext.getTransactionId(), writeKeys, xid));
                throw new TxcLockConflictException(e);
            }
        }

        logger.info("error message:", ex.getMessage());

        // Failures that are not conflicts keep their type when they are already SQLException;
        // anything else is wrapped.
        if ( e instanceof SQLException) {
            throw (SQLException)e;
        }
        throw new SQLException(e);
    }

    @Override
    public TxcDbType getDsType() throws SQLException {
        try {
            DataSource ds = txcDs.getTargetDataSource();
            // Only Druid pools expose a db type string; other data sources fall through to the
            // MySQL default.
            if ( ds instanceof DruidDataSource ) {
                String dbType = ((DruidDataSource)ds).getDbType();

                if ( "mysql".equals(dbType) ) {
                    return TxcDbType.MYSQL;
                }
                else if ( "oracle".equals(dbType) ) {
                    return TxcDbType.ORACLE;
                }
                else if ("petadata".equalsIgnoreCase(dbType) ) {
                    return TxcDbType.PETADATA;
                }
                else if ("oceanbase".equals(dbType) ) {
                    return TxcDbType.OCEANBASE;
                }
                else if ("h2".equals(dbType) ) {
                    return TxcDbType.H2;
                }
                else if ("postgresql".equals(dbType) ) {
                    return TxcDbType.POSTGRESQL;
                }
                // For a Druid type not matched above, the connection's product name is consulted,
                // and this only adds PostgreSQL detection.
                String databaseName = getTargetConnection().getMetaData().getDatabaseProductName();
                if ( "PostgreSQL".equalsIgnoreCase(databaseName)) {
                    return TxcDbType.POSTGRESQL;
                }

                // unkown
            }
        } catch (Throwable ingore){
            logger.error("getDsType error", ingore.getMessage());
        }
        // Unknown types, non-Druid sources and any error during detection all resolve to MYSQL.
        return TxcDbType.MYSQL;
    }

}
