/*
 * Keeps the txc_undo_log table of each database in step with distributed transaction branches. It
 * writes a branch's undo log through its connection, deletes log rows when branches commit,
 * replays a log backwards to roll a branch back, and purges rows past a set age. Branch commit
 * groups contexts by database name and deletes their ids in chunks of 100, each chunk on a new
 * connection, removing handled contexts from the caller's list. Branch rollback locks and decodes
 * the log row on one non-autocommit connection, checks recorded after-images against live data,
 * runs undo executors last to first, then deletes the row and commits. On read-only style errors
 * it retries on other data sources of the same group.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.ContextStep2;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.SqlType;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.struct.LogType;
import com.taobao.txc.parser.visitor.cache.TxcMetaCache;
import com.taobao.txc.resourcemanager.executor.api.ITxcLogManager;
import com.taobao.txc.resourcemanager.executor.rt.RtExecutor;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.resourcemanager.undo.AbstractUndoExcutor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class TxcLogManager implements ITxcLogManager {

    private static final LoggerWrap logger = LoggerInit.logger;
    /**
     * Table name used in every statement built here and passed to the connection's flush and clean
     * methods.
     */
    private static String txcLogTableName = "txc_undo_log";
    /**
     * Raised in branchCommit only when debug logging is on, and read only by that debug message.
     */
    private static int committedNum = 0;

    /**
     * Returns the local address in InetAddress string form (host name, slash, literal address), or
     * an empty string if the lookup fails; only used to tag the flushUndoLog log line.
     */
    private static String getHostIp() {
        String hostIp = "";
        try {
            hostIp = InetAddress.getLocalHost().toString();
        } catch (UnknownHostException e) {
        }
        return hostIp;
    }

    /**
     * Resolved once, when the class is initialised.
     */
    private static String hostIp = getHostIp();
    /**
     * Rows whose gmt_modified is older than this many days are left out of the server list
     * queries.
     */
    private static final int TXC_UNDO_LOG_VALID_DAYS = 3;

    /**
     * Collects the distinct server values of undo log rows modified within the last
     * TXC_UNDO_LOG_VALID_DAYS days, whatever their status. If every query form fails it returns an
     * empty set rather than throwing.
     */
    public static Set<String> getAtServerList(JdbcTemplate template) {
        // Row cap, applied only by the first query form.
        int size = 1000;
        Set<String> serverList = new HashSet<String>();
        String targetDate = TxcString.getDateBeforeNow(TXC_UNDO_LOG_VALID_DAYS);

        List<?> ret = null;

        String baseSql = "select id, server, status from " + txcLogTableName;

        StringBuilder[] sql = new StringBuilder[2];
        // First form compares gmt_modified with a quoted date string and caps the rows with LIMIT.
        sql[0] = new StringBuilder(baseSql).append(" WHERE gmt_modified > '").append(targetDate).append("' limit ")
                .append(size);
        // Second form converts the date with to_date and has no row cap; it runs only when the
        // first form throws.
        sql[1] = new StringBuilder(baseSql).append(" WHERE gmt_modified > to_date('").append(targetDate)
                .append("','yyyy-mm-dd')");

        // An exception moves on to the next form, and a success breaks out, so ret stays null only
        // when both forms failed.
        for (int i = 0; i < sql.length; ++i) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug(sql[i].toString());
                }
                ret = template.queryForList(sql[i].toString());
            } catch (Exception e) {
                continue;
            }
            break;
        }

        if (ret == null) {
            return serverList;
        }

        for (Object o : ret) {
            // Drivers may return column keys in lower or upper case, so both spellings are tried.
            String server = (String) ((Map<String, Object>) o).get("server");
            if (server == null) {
                server = (String) ((Map<String, Object>) o).get("SERVER");
            }
            serverList.add(server);
        }

        if (serverList.size() > 0)
            logger.info(serverList.toString());

        return serverList;
    }

    /**
     * Same two-form query as getAtServerList, but keeps only servers of rows whose status equals
     * the RT_JOURNEL value of LogType.
     */
    public static Set<String> getRtServerList(JdbcTemplate template) {
        int size = 1000;
        Set<String> serverList = new HashSet<String>();
        String targetDate = TxcString.getDateBeforeNow(TXC_UNDO_LOG_VALID_DAYS);

        List<?> ret = null;

        String baseSql = "select id, server, status from " + txcLogTableName;

        StringBuilder[] sql = new StringBuilder[2];
        sql[0] = new StringBuilder(baseSql).append(" WHERE gmt_modified > '").append(targetDate).append("' limit ")
                .append(size);
        sql[1] = new StringBuilder(baseSql).append(" WHERE gmt_modified > to_date('").append(targetDate)
                .append("','yyyy-mm-dd')");

        for (int i = 0; i < sql.length; ++i) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug(sql[i].toString());
                }
                ret = template.queryForList(sql[i].toString());
            } catch (Exception e) {
                continue;
            }
            break;
        }

        if (ret == null) {
            return serverList;
        }

        for (Object o : ret) {
            // Status keys are tried in both cases, like the server column.
            Number status = (Number) ((Map<String, Object>) o).get("status");
            if (status == null) {
                status = (Number) ((Map<String, Object>) o).get("STATUS");
            }
            String server = (String) ((Map<String, Object>) o).get("server");
            if (server == null) {
                server = (String) ((Map<String, Object>) o).get("SERVER");
            }
            // String forms are compared, so a status returned as Integer and one returned as Long
            // with the same value both match.
            if (!status.toString().equalsIgnoreCase(String.valueOf(LogType.RT_JOURNEL.getValue()))) {
                continue;
            }
            serverList.add(server);
        }

        if (serverList.size() > 0)
            logger.info(serverList.toString());

        return serverList;
    }

    /**
     * Returns the raw row maps holding the server column for one xid and branch id, both passed as
     * bound parameters.
     */
    public static List<?> getServerList(JdbcTemplate template, String xid, long bid) {
        String sql = String.format("select server from %s where xid=? and branch_Id=?", txcLogTableName);
        if (logger.isDebugEnabled()) {
            logger.debug(sql);
        }
        return template.queryForList(sql, xid, bid);
    }

    /**
     * Logs the encoded context with transaction id, database key and host, then writes it through
     * the connection. The flushed flag is set only after the write returns. In analyze mode,
     * getLastCost is called once before the write and again in finally, where that value is
     * reported.
     */
    public static void flushUndoLog(ITxcConnection conn, TxcRuntimeContext txcLog) throws SQLException {
        // A null context is logged as placeholder text instead of its encoding.
        String log = txcLog == null ? "null txc_undo_log" : txcLog.encode();
        logger.info(String.format("[%d] %s [%s] [%s]", TxcContext.getTransactionId(), log, getDbKey(conn), hostIp));
        if (logger.isAnalyzeEnabled()) {
            AnalyzeLogger.getInstance().getLastCost();
            // The failure is captured so the finally block can record status "1" with no message
            // or "0" with the error message. The exception still propagates.
            SQLException failure = null;
            try {
                conn.flushUndoLog(txcLog, txcLogTableName);
                txcLog.setUndoLogFlushed(true);
            } catch (SQLException e) {
                failure = e;
                throw e;
            } finally {
                if (failure == null) {
                    logger.analyze("tran.undolog", TxcContext.getCurrentXid(), "1", AnalyzeLogger.getInstance()
                            .getLastCost(), txcLog.getInforCosts(), "", getDbKey(conn), log);
                } else {
                    logger.analyze("tran.undolog", TxcContext.getCurrentXid(), "0", AnalyzeLogger.getInstance()
                            .getLastCost(), txcLog.getInforCosts(), failure.getMessage(), getDbKey(conn), log);
                }
            }
        } else {
            conn.flushUndoLog(txcLog, txcLogTableName);
            txcLog.setUndoLogFlushed(true);
        }
    }

    @Override
    public void branchCommit(ContextStep2 context) throws SQLException {
        // Wraps the single context in a one-element list and reuses the batch path.
        branchCommit(Arrays.asList(context));
    }

    /**
     * Splits target into consecutive chunks of at most size elements. For example, 250 items with
     * size 100 gives arrSize 3 and chunks covering indices 0-99, 100-199 and 200-249. An empty
     * target yields no chunks, and size 0 throws ArithmeticException in the modulo.
     */
    public List<List> createList(List target, int size) {
        List<List> listArr = new ArrayList<List>();
        int arrSize = target.size() % size == 0 ? target.size() / size : target.size() / size + 1;
        for (int i = 0; i < arrSize; i++) {
            List sub = new ArrayList();
            // Each window spans a full size of indices; the bound check below drops indices past
            // the end of the last, shorter chunk.
            for (int j = i * size; j <= size * (i + 1) - 1; j++) {
                if (j <= target.size() - 1) {
                    sub.add(target.get(j));
                }
            }
            listArr.add(sub);
        }
        return listArr;
    }

    @Override
    public void branchCommit(List<ContextStep2> contexts) throws SQLException {
        if (null == contexts || contexts.size() <= 0) {
            return;
        }

        // Builds a summary such as "total:5, db1:3, db2:2" for a single log line.
        StringBuilder dbs = new StringBuilder();
        dbs.append("total:").append(contexts.size());
        Map<String, List<ContextStep2>> maps = new HashMap<String, List<ContextStep2>>();

        //删除undolog
        synchronized (contexts) {
            // Only this grouping pass runs while holding the list's monitor; the removals further
            // down run outside it.
            for (Iterator<ContextStep2> it = contexts.iterator(); it.hasNext();) {
                ContextStep2 c = (ContextStep2) it.next();
                if (c.getCommitMode().getValue() == CommitMode.COMMIT_RETRY_MODE.getValue()) {
                    //此模式不删除undolog
                    RtExecutor.retry(c.getXid(), c.getBranchId(), c.getDbname(), c.getRetrySql());
                } else {
                    //只有非重试模式才删除undolog
                    List<ContextStep2> list = maps.get(c.getDbname());
                    if (list == null) {
                        list = new ArrayList<ContextStep2>();
                        maps.put(c.getDbname(), list);
                    }
                    list.add(c);
                }
            }
        }
        //按DB分类删除
        for (String dbname : maps.keySet()) {
            dbs.append(", ").append(dbname).append(":")
                    .append(maps.get(dbname) == null ? 0 : maps.get(dbname).size());
        }
        logger.info(dbs.toString());

        String errorMessage = null;
        // Each database is processed in turn, and an error in one chunk does not stop the
        // remaining chunks or databases.
        for (String dbname : maps.keySet()) {
            List<ContextStep2> lists = maps.get(dbname);
            if (lists == null || lists.size() <= 0)
                continue;
            //一次批量删除100个
            List<List> lls = createList(lists, 100);
            for (List<ContextStep2> l : lls) {
                if (logger.isDebugEnabled()) {
                    for (ContextStep2 c : l) {
                        logger.debug(String.format("%s:%d branchCommit %s", c.getXid(), c.getBranchId(), dbname));
                    }
                }

                ITxcConnection txcConn = null;
                if (l.size() > 0) {
                    try {
                        // A fresh connection is taken for each chunk and closed in the finally
                        // block.
                        txcConn = (ITxcConnection) (TxcAtomDataSourceHelper.getTxcDataSource(dbname).getConnection());
                        deleteUndoLog(l, txcConn);
                        if (logger.isDebugEnabled()) {
                            committedNum += l.size();
                            logger.debug("total committed branches:" + committedNum);
                        }
                        // Successful contexts leave the caller's list, and the chunk is cleared.
                        contexts.removeAll(l);
                        l.clear();

                    } catch (Exception e) {

                        // A missing data source, or an SQLException mentioning read-only, command
                        // denied or not allowed, counts as handled. It is logged, the chunk's
                        // contexts are removed from the list and no error is recorded, so those
                        // undo rows stay in the table.
                        if (e.getMessage() != null) {
                            if (e instanceof TxcException && e.getMessage().indexOf("not find datasource") != -1) {
                                logger.info(String.format("branchCommit error code:%s message:%s",
                                        ((TxcException) e).getErrcode().errCode, e.getMessage()));
                                contexts.removeAll(l);
                                l.clear();

                                continue;
                            }
                            if (e instanceof SQLException
                                    && (e.getMessage().indexOf("read-only") != -1
                                            || e.getMessage().indexOf("command denied") != -1 || e.getMessage()
                                            .indexOf("not allowed") != -1)) {
                                logger.info(String.format("branchCommit error code:%d state:%s message:%s",
                                        ((SQLException) e).getErrorCode(), ((SQLException) e).getSQLState(),
                                        e.getMessage()));
                                contexts.removeAll(l);
                                l.clear();

                                continue;
                            }
                        }
                        // Only the first other error message is kept. After every chunk has been
                        // tried, it is thrown as a single TxcException.
                        if (errorMessage == null)
                            errorMessage = e.getMessage();
                    } finally {
                        if (txcConn != null) {
                            txcConn.close();
                        }
                    }
                }
            }
        }
        if (errorMessage != null) {
            throw new TxcException(errorMessage);
        }

    }

    @Override
    public void branchRollback(ContextStep2 context) throws SQLException {

        ITxcDataSource db = TxcAtomDataSourceHelper.getTxcDataSource(context.getDbname());

        logger.info(String.format("[%d:%d] start branchRollback [%s]", TxcXID.getTransactionId(context.getXid()),
                context.getBranchId(), db.getDbName()));

        try {
            _branchRollback(context, db);
            return;
        } catch (Exception e) {
            if (e instanceof TxcException) {
                throw (TxcException) e;
            } else if (e instanceof SQLException) {
                logger.info(String.format("branchRollback error code:%d state:%s message:%s",
                        ((SQLException) e).getErrorCode(), ((SQLException) e).getSQLState(), e.getMessage()));
                if (e.getMessage() != null
                        && (e.getMessage().indexOf("read-only") != -1
                                || e.getMessage().indexOf("command denied") != -1
                                || e.getMessage().indexOf("not allowed") != -1)) {
                    logger.info(String.format("Start failOver rollback branchId:[%d] [%s]", context.getBranchId(),
                            db.getDbName()));
                    Iterator<ITxcDataSource> failOverDsList = TxcAtomDataSourceHelper.getOtherDsInSameGroup(db);
                    if (failOverBranchRollback(context, failOverDsList))
                        return;
                }
                throw (SQLException) e;
            } else {
                throw new SQLException(e);
            }
        }
    }

    @Override
    public void deleteUndoLog(ContextStep2 context, ITxcConnection conn) throws SQLException {

        deleteUndoLog(Arrays.asList(context), conn);
    }

    /**
     * Mutable holder, so that the totals gathered before a failure in _cleanOldTxcLog can still be
     * logged by the caller's finally block.
     */
    class CleanResult {
        long totalClean = 0;
        long round = 0;
    }

    @Override
    public void cleanOldTxcLog(Integer cleanOldTxcDays) throws SQLException {

        int cleanRequire = 100;
        int cleanDays = 7;
        if (cleanOldTxcDays != null) {
            if (cleanOldTxcDays <= 0)
                return;
            else
                cleanDays = cleanOldTxcDays;
        }

        for (String dbKey : TxcAtomDataSourceHelper.getCacheDataSourceMap().keySet()) {

            ITxcDataSource db = (ITxcDataSource) TxcAtomDataSourceHelper.getCacheDataSourceMap().get(dbKey);

            long startTime = System.currentTimeMillis();
            CleanResult cleanResult = new CleanResult();
            try {
                _cleanOldTxcLog(db, cleanDays, cleanRequire, cleanResult);
                logger.info("TxcLogManager _cleanOldTxcLog invoked.");
            } catch (Exception e) {
                logger.info(String.format("clean old undo log ignore failed on dbKey:%s %s", dbKey, e.getMessage()));

            } finally {
                long endTime = System.currentTimeMillis();
                logger.info(String.format(
                        "clean old undo log dbKey:%s appName:%s dbName:%s total:%d with days:%d cost:%d ms", dbKey,
                        db.getAppName(), db.getDbName(), cleanResult.totalClean, cleanDays, (endTime - startTime)));
            }

        }

    }

    @Override
    public void deleteUndoLog(List<ContextStep2> contexts, ITxcConnection txcConn) throws SQLException {
        // Returning early avoids building an "in ()" list, which is not valid SQL.
        if (contexts.isEmpty())
            return;

        //build delete undo sql
        StringBuilder sb = new StringBuilder();
        StringBuilder sqlsb = new StringBuilder("delete from ");
        sqlsb.append(txcLogTableName);
        sqlsb.append(" where id in (");
        boolean flag = false;
        // The flag puts commas only between ids, never before the first one.
        for (ContextStep2 c : contexts) {
            if (flag)
                sb.append(",");
            else
                flag = true;

            sb.append(c.getBranchId());
        }
        String ids = sb.toString();
        sqlsb.append(ids).append(")");

        //delete undo

        long start = System.currentTimeMillis();
        PreparedStatement pst = null;
        try {
            pst = txcConn.getTargetConnection().prepareStatement(sqlsb.toString());
            pst.executeUpdate();
        } catch (Throwable e) {
            logger.error(TxcErrCode.DBDeleteUndoError, e);
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw new SQLException(e);
            }
        } finally {
            if (null != pst) {
                pst.close();
            }
            long end = System.currentTimeMillis();
            logger.info(String.format("delete [%s] cost %d ms.", ids, end - start));
        }
    }

    /**
     * Selects the branch's row with status 0 using FOR UPDATE, so the row stays locked in the
     * caller's open transaction. It returns the decoded context, or null when no log exists. Each
     * recorded statement is logged with its position, for example [2/3].
     */
    private TxcRuntimeContext selectUndoLog(String txid, long branchId, ITxcConnection conn) throws SQLException,
            IOException {

        String sql = String.format("select * from %s where status = 0 and id = %d order by id desc for update",
                txcLogTableName, branchId);
        logger.info(String.format("[%d:%d] [%s]", TxcXID.getTransactionId(txid), branchId, sql));

        List<TxcRuntimeContext> contents = new ArrayList<TxcRuntimeContext>();

        // The start time is taken only when debug logging is on, and only then is the cost logged.
        long start = 0;
        if (logger.isDebugEnabled()) {
            start = System.currentTimeMillis();
        }

        try {
            String log = conn.getUndoLog(conn, sql);
            if (StringUtils.isNotEmpty(log)) {
                TxcRuntimeContext c = TxcRuntimeContext.decode(log);
                contents.add(c);
            }
        } finally {
            if (logger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                logger.debug(String.format("selectUndoLog:[%s] cost %d ms.", sql, end - start));
            }
        }

        if (contents == null || contents.size() == 0) {
            logger.info(String.format("[%s:%d] no txc_undo_log", txid, branchId));
            return null;
        } else if (contents.size() > 1) {
            String errorLog = String.format("[%s:%d] check txc_undo_log, trx info duplicate", txid, branchId);
            logger.info(errorLog);
            throw new TxcException(errorLog);
        } else {
            int no = 0;
            TxcRuntimeContext resultContext = contents.get(0);
            for (RollbackInfor info : resultContext.getInforList()) {

                logger.info(String.format("[%d:%d] [%d/%d] [%s]", TxcXID.getTransactionId(txid), branchId, ++no,
                        resultContext.getInforList().size(), info.getSql()));

            }
            return contents.get(0);
        }
    }

    // 利用表名从缓存中取meta，初始化TxcTable的meta
    protected void setTableMeta(ITxcConnection conn, RollbackInfor info) throws SQLException {
        // 一般来说，O和P的tablename是一样的
        TxcTable o = info.getFrontImage();
        TxcTable p = info.getRearImage();
        String tablename = o.getTableName() == null ? p.getTableName() : o.getTableName();
        TxcTableMeta tablemeta = TxcMetaCache.getTableMeta(conn, tablename);
        o.setTableMeta(tablemeta);
        p.setTableMeta(tablemeta);
    }

    /**
     * Re-reads the rows with the recorded select and where condition under FOR UPDATE, builds a
     * table with the rear image's meta and compares its string form with the logged rear image. A
     * mismatch throws LOGICERROR. The exception is an INSERT whose re-read form is empty, such as
     * an inserted row that another transaction has already deleted.
     */
    protected void checkDirtyRead(ITxcConnection conn, RollbackInfor info) throws SQLException {
        String selectSql = String.format("%s %s FOR UPDATE", info.getSelectSql(), info.getWhereCondition());

        String valueByLog = "";
        String valueBySql = "";

        StringBuilder retLog = new StringBuilder();

        long start = System.currentTimeMillis();
        try {

            // 后镜像是删除/更新之后的镜像，与数据库当前数据比较
            TxcTable p = info.getRearImage();

            valueByLog = p.toString();
            retLog.append("--Log:[");
            retLog.append(valueByLog);
            retLog.append("]");

            TxcTable t = new TxcTable();
            t.setTableMeta(p.getTableMeta());
            t.addLines(conn, selectSql);

            valueBySql = t.toString();

            retLog.append("--Db_:[");
            retLog.append(valueBySql);
            retLog.append("]");

        } catch (SQLException e) {
            throw new TxcException(e, info.getXid() + ":" + info.getBid() + "checkDirtyWrite error:"
                    + retLog.toString());
        } finally {
            // The select and its cost are logged whether or not the read succeeded.
            logger.info("[" + TxcXID.getTransactionId(info.getXid()) + ":" + info.getBid() + "]  [" + selectSql
                    + "]  [ cost " + (System.currentTimeMillis() - start) + " ms]");
        }

        // 如果镜像与数据库不一致，直接报错。例外：INSERT操作且数据库中已无该记录时不报错。
        if (!valueByLog.equals(valueBySql) && (info.sqlType != SqlType.INSERT || !StringUtils.isEmpty(valueBySql))) {
            throw new TxcException(ResultCode.LOGICERROR.getValue(), info.getXid() + ":" + info.getBid()
                    + " dirty write: " + retLog.toString());
        }
    }

    /**
     * Describes the physical connection by hash code and autocommit flag, for example
     * "conn:12345:TRUE", since %B prints upper case. Returns null if anything throws.
     */
    public static String getConnInfor(ITxcConnection txcConn) {
        String infor = null;
        try {
            Connection conn = txcConn.getTargetConnection();
            infor = String.format("conn:%d:%B", conn.hashCode(), conn.getAutoCommit());
        } catch (Throwable e) {
        }
        return infor;
    }

    /**
     * Returns the data source's database name, or null if anything throws; used only for log
     * lines.
     */
    public static String getDbKey(ITxcConnection txcConn) {
        String dbkey = null;
        try {
            dbkey = txcConn.getTxcDataSource().getDbName();
        } catch (Throwable e) {
        }
        return dbkey;
    }

    /**
     * Autocommit is turned off so that the row lock, every undo statement and the log delete
     * commit together. Any exception rolls all of them back and is rethrown. The finally block
     * turns autocommit back on before closing the connection.
     */
    private void _branchRollback(ContextStep2 context, ITxcDataSource db) throws Exception {
        ITxcConnection conn = null;

        try {
            conn = (ITxcConnection) (db.getConnection());
            conn.getTargetConnection().setAutoCommit(false);

            TxcRuntimeContext undolog = selectUndoLog(context.getXid(), context.getBranchId(), conn);
            // A missing log is only warned about and the method returns normally, so the caller
            // treats the branch as rolled back.
            if (undolog == null) {
                logger.warn("UNDO LOG doesn't exist while rollbacking [" + context.getBranchId() + "/"
                        + context.getXid());
                return;
            }

            // Entries are undone last to first. For three entries, indices 2, 1 and 0 run in that
            // order, reversing the statements' original order.
            for (int i = undolog.getInforList().size(); i > 0; i--) {

                RollbackInfor info = undolog.getInforList().get(i - 1);
                // The xid and branch id are copied onto each entry for the messages built in
                // checkDirtyRead.
                info.setXid(context.getXid());
                info.setBid(context.getBranchId());

                logger.info(String.format("[%d:%d] [%s]", TxcXID.getTransactionId(context.getXid()),
                        context.getBranchId(), info.getSql()));

                setTableMeta(conn, info);
                // The dirty-write check runs only for entries without a rollback rule.
                if (info.getRollbackRule() == null || info.getRollbackRule().isEmpty()) {
                    checkDirtyRead(conn, info);
                }
                AbstractUndoExcutor.createTxcUndoExcutor(info).rollback(conn);
            }

            // The delete happens before the commit, on the same connection, so the log disappears
            // only if every undo step succeeded.
            deleteUndoLog(context, conn);
            conn.getTargetConnection().commit();
        } catch (Exception e) {
            if (conn != null) {
                conn.getTargetConnection().rollback();
            }

            throw e;
        }

        finally {
            if (conn != null) {

                conn.getTargetConnection().setAutoCommit(true);
                conn.close();
            }
        }
    }

    /**
     * Tries each data source in turn, and the first successful rollback returns true. Failures are
     * only logged. False means every candidate failed or there were none.
     */
    private boolean failOverBranchRollback(ContextStep2 context, Iterator<ITxcDataSource> dbList) throws SQLException {

        while (dbList.hasNext()) {
            ITxcDataSource db = dbList.next();
            try {
                logger.info(String.format("[%d:%d] start failOver branchRollback [%s]",
                        TxcXID.getTransactionId(context.getXid()), context.getBranchId(), db.getDbName()));

                _branchRollback(context, db);

                return true;
            } catch (Exception e) {
                logger.info(String.format("failOver rollback branchId:[%d] [%s] failed.", context.getBranchId(),
                        db.getDbName()));
            }
        }
        return false;
    }

    /**
     * Cleans in rounds of up to cleanRequire rows. A round that removes fewer rows ends the loop.
     * For example, 250 old rows with a limit of 100 give rounds of 100, 100 and 50: three rounds
     * and a total of 250. Between full rounds, the connection is closed and a new one is taken
     * after a 10 ms pause.
     */
    private void _cleanOldTxcLog(ITxcDataSource db, int cleanDays, int cleanRequire, CleanResult cleanResult)
            throws SQLException {

        ITxcConnection conn = null;
        try {
            conn = (ITxcConnection) db.getConnection();

            for (;;) {
                int count = conn.cleanOldUndoLog(txcLogTableName, cleanDays, cleanRequire);

                logger.info("_cleanOldTxcLog just cleaned " + count + " while requiring " + cleanRequire);

                // The totals are updated before the exit check, so the caller can log them even if
                // a later round throws.
                cleanResult.totalClean += (long) count;
                cleanResult.round++;

                // count是本次清理的数量，如果这一次数量不足require，就退出。否则继续。
                if (count < cleanRequire) {
                    logger.info("_cleanOldTxcLog exit when count: " + count + " totalClean: " + cleanResult.totalClean
                            + " round: " + cleanResult.round);
                    break;
                } else {
                    // 每轮结束后释放连接
                    if (conn != null) {
                        logger.info("_cleanOldTxcLog connection[AutoCommit=" + conn.getAutoCommit() + "] released.");
                        conn.close();
                    }

                    // 短暂休眠后重新获取连接
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }

                    conn = (ITxcConnection) db.getConnection();
                    logger.info("_cleanOldTxcLog got a new connection");
                }
            }
        } finally {
            // Closes whichever connection is current when the loop exits or throws.
            if (conn != null) {
                conn.close();
            }
        }
    }

}
