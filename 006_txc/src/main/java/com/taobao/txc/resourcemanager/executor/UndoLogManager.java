/*
 * Keeps the per-branch undo log table that distributed transactions use, and drives both outcomes
 * of a branch. insertUndoLog stores a branch's encoded runtime context on its connection. On
 * commit, commitBranches groups branches by data-source key and deletes their undo rows in batches
 * of 100. On rollback, branchRollback reads and locks the row, replays its entries in reverse and
 * deletes the row, all in one local transaction; on read-only or permission errors it retries on
 * other registered data sources. cleanOldLogs deletes aged rows in batches on every registered
 * data source, and the static query helpers list the servers that wrote rows.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.BranchInfo;
import com.taobao.txc.common.BranchType;
import com.taobao.txc.common.KeyUtil;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.analyze.Analyzer;
import com.taobao.txc.common.code.ResultCode;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.time.TimeUtil;
import com.taobao.txc.parser.schema.TableMetaLoader;
import com.taobao.txc.parser.struct.SqlType;
import com.taobao.txc.parser.struct.TableMeta;
import com.taobao.txc.parser.struct.TableMetaEntry;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.executor.api.TxcLogCleaner;
import com.taobao.txc.resourcemanager.executor.rt.RtExecutor;
import com.taobao.txc.resourcemanager.jdbc.DataSourceRegistry;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcDataSource;
import com.taobao.txc.resourcemanager.undo.UndoLogBuilder;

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

/**
 * Has no instance fields, so all shared state is in the static fields below and any instance
 * behaves the same.
 */
public class UndoLogManager implements TxcLogCleaner {

    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Table name used by every statement built here; it is formatted straight into the SQL text
     * rather than bound as a parameter.
     */
    private static String undoLogTable = "txc_undo_log";

    /**
     * Running total of branches whose undo rows were deleted; it is only incremented while debug
     * logging is enabled, so it stays at zero otherwise.
     */
    private static int committedBranches = 0;

    /**
     * Resolved once when the class loads and written into each undo-log insert message; stays
     * empty if the local host cannot be resolved.
     */
    private static String localHost = localHostName();

    private static String localHostName() {
        String openAddr = "";
        try {
            openAddr = InetAddress.getLocalHost().toString();
        } catch (UnknownHostException e) {
            //ignore
        }
        return openAddr;
    }

    /**
     * Tries two dialects in order: a capped query ending in "limit 1000", then a to_date form with
     * no row cap. The first one that runs without an exception is used and errors are swallowed,
     * so if both fail the result is an empty set.
     */
    public static Set<String> queryServers(JdbcTemplate jdbcTemplate) {
        int maxRows = 1000;
        Set<String> servers = new HashSet<String>();
        // Rows are kept only when gmt_modified is later than this cutoff text, which both query
        // forms compare against.
        String where = TimeUtil.getDateBefore(3);
        List serversList = null;
        String sql = "select id, server, status from " + undoLogTable;
        StringBuilder defaultSql = new StringBuilder(sql);
        defaultSql.append(" WHERE gmt_modified > '").append(where).append("' limit ").append(maxRows);

        StringBuilder sqlForOracle = new StringBuilder(sql);
        sqlForOracle.append(" WHERE gmt_modified > to_date('").append(where).append("','yyyy-mm-dd')");

        StringBuilder[] sqlList = {defaultSql, sqlForOracle};
        for (int i = 0; i < sqlList.length; i++) {
            try {
                if (logger.isDebugEnabled2()) {
                    logger.debug(sqlList[i].toString());
                }
                serversList = jdbcTemplate.queryForList(sqlList[i].toString());
                break;
            } catch (Exception ex) {
                continue;
            }
        }
        if (serversList == null) {
            return servers;
        }
        for (Object obj : serversList) {
            // The column is read under both lower- and upper-case keys because drivers differ in
            // how they report column labels.
            String server = (String)((Map)obj).get("server");
            if (server == null) {
                server = (String) ((Map) obj).get("SERVER");
            }
            servers.add(server);
        }
        if (servers.size() > 0) {
            logger.info(servers.toString());
        }
        return servers;
    }

    /**
     * xid and branchId are bound as parameters; only the table name is formatted into the text.
     */
    public static List<?> queryServersByXid(JdbcTemplate jdbcTemplate, String xid, long branchId) {
        String sqlTemplate = "select server from %s where xid=? and branch_Id=?";
        String sql = String.format(sqlTemplate, new Object[]{undoLogTable});
        if (logger.isDebugEnabled2()) {
            logger.debug(sql);
        }
        return jdbcTemplate.queryForList(sql, xid, branchId);
    }

    /**
     * Context is logged in encoded form before the insert, with a placeholder text when it is
     * null. The undo-log-written flag is set only after conn.insertUndoLog returns, so a failed
     * insert leaves it unset.
     */
    public static void insertUndoLog(TxcConnection conn, TxcRuntimeContext context) throws SQLException {
        String undoLogInfo = context == null ? "null txc_undo_log" : context.encode();
        logger.info(String.format("[%d] %s [%s] [%s]", TxcContext.getCurrentBranchId(), undoLogInfo, getDbKey(conn), localHost));
        if (logger.isAnalyzeEnabled()) {
            // The result of this first elapsedMillis call is discarded; the value logged in the
            // finally block comes from the second call, made after the insert.
            Analyzer.getInstance().elapsedMillis();
            SQLException exc = null;
            try {
                conn.insertUndoLog(context, undoLogTable);
            } catch (SQLException e) {
                exc = e;
                throw e;
            } finally {
                // Analysis records use "1" with an empty message on success and "0" with the
                // exception message on failure; in the failure case the exception is still
                // rethrown.
                if (exc == null) {
                    logger.logAnalyze("tran.undolog",
                            new Object[]{TxcContext.getCurrentXid(), "1", Analyzer.getInstance().elapsedMillis(), context.getInfo(), "",
                            getDbKey(conn), undoLogInfo});
                } else {
                    logger.logAnalyze("tran.undolog", new Object[]{TxcContext.getCurrentXid(), "0", Analyzer.getInstance().elapsedMillis(), context.getInfo(), exc.getMessage(),
                            getDbKey(conn), undoLogInfo});
                }
            }
            context.setUndoLogWritten(true);
            return;
        }
        conn.insertUndoLog(context, undoLogTable);
        context.setUndoLogWritten(true);
    }


    /**
     * Wraps the single branch in a one-element list so it goes through the same grouping and
     * batching path as bulk commits.
     */
    @Override
    public void commit2(BranchInfo branchInfo) throws SQLException {
        List<BranchInfo> branchInfoList = Arrays.asList(branchInfo);
        commitBranches(branchInfoList);
    }

    /**
     * Splits a list into consecutive chunks of partitionSize, with a shorter last chunk. Example:
     * 250 items with size 100 give partitionNum = 250/100 + 1 = 3, holding items 0-99, 100-199 and
     * 200-249. An empty list yields no chunks, and a size of zero fails with division by zero.
     */
    public List<List> partition(List list, int partitionSize) {
        List<List> partitionList = new ArrayList<List>();
        int partitionNum = list.size() % partitionSize == 0 ? (list.size() / partitionSize) : (list.size() / partitionSize + 1);
        for (int i = 0; i < partitionNum; i++) {
            List _list = new ArrayList<BranchInfo>();
            for (int j = i * partitionSize; j <= (partitionSize * (i + 1) - 1); j++) {
                // This guard keeps the last chunk from reading past the end of the list.
                if (j <= list.size() - 1) {
                    _list.add(list.get(j));
                }
            }
            partitionList.add(_list);
        }
        return partitionList;
    }

    /**
     * Committing a branch means deleting its undo row. Branches in commit-retry mode are handed to
     * RtExecutor.retry at once; the rest are grouped by dbKey and deleted in chunks of 100 through
     * one pooled connection per chunk. Chunks that succeed, or that fail in one of the tolerated
     * ways, are removed from the caller's list, so afterwards the list holds what is still
     * pending.
     */
    @Override
    public void commitBranches(List<BranchInfo> branchInfoList) throws SQLException {
        if(branchInfoList == null || branchInfoList.size() <= 0) return;
        StringBuilder log = new StringBuilder();
        log.append("total:").append(branchInfoList.size());
        Map<String, List> needCommitDbMap = new HashMap<String, List>();
        // Grouping holds the list's monitor so the scan sees a consistent list; the removals
        // further down run outside it.
        synchronized (branchInfoList) {
            for (BranchInfo branchInfo : branchInfoList) {
                if(branchInfo.getBranchType().getValue()==BranchType.COMMIT_RETRY_MODE.getValue()) {
                    RtExecutor.retry(branchInfo.getXid(),branchInfo.getBranchId(),branchInfo.getDbKey(),branchInfo.getExtraData());
                }else {
                    List<BranchInfo> branchInfos = needCommitDbMap.get(branchInfo.getDbKey());
                    if (branchInfos == null) {
                        branchInfos = new ArrayList<BranchInfo>();
                        needCommitDbMap.put(branchInfo.getDbKey(), branchInfos);
                    }
                    branchInfos.add(branchInfo);
                }
            }
        }
        for (String dbKey : needCommitDbMap.keySet()) {
            log.append(", ").append(dbKey).append(":").append(needCommitDbMap.get(dbKey) == null ? 0 : needCommitDbMap.get(dbKey).size());
        }
        logger.info(log.toString());
        String errorMsg = null;
        // One failing chunk does not stop the others: only the first unexpected error message is
        // kept and thrown after every dbKey has been tried.
        for (String dbKey : needCommitDbMap.keySet()) {
            List<BranchInfo> branchInfos = needCommitDbMap.get(dbKey);
            if (branchInfos == null || branchInfos.size() <= 0) continue;
            List<List> branchInfosPartitionList = partition(branchInfos, 100);
            for (List _branchInfos : branchInfosPartitionList) {
                if (logger.isDebugEnabled2()) {
                    for (BranchInfo branchInfo : (List<BranchInfo>)_branchInfos) {
                        logger.debug(String.format("%s:%d branchCommit %s", branchInfo.getXid(), branchInfo.getBranchId(), dbKey));
                    }
                }
                TxcConnection _conn = null;
                if (_branchInfos.size() > 0) {
                    try {
                        TxcDataSource txcDataSource = DataSourceRegistry.getDataSource(dbKey);
                        _conn = (TxcConnection) txcDataSource.getConnection();
                        deleteUndoLogs(_branchInfos, _conn);
                        if (logger.isDebugEnabled2()) {
                            committedBranches = committedBranches + _branchInfos.size();
                            logger.debug("total committed branches:" + committedBranches);
                        }
                        // Removing the chunk from the caller's list marks those branches as done;
                        // clearing the chunk afterwards leaves the local partition empty.
                        branchInfoList.removeAll(_branchInfos); _branchInfos.clear();
                    } catch (Exception ee) {
                        String message = ee.getMessage();
                        if (message != null) {
                            // A missing data source is treated as committed and dropped, since no
                            // undo row can be deleted through it.
                            if (ee instanceof TxcException && message.indexOf("not find datasource") != -1) {
                                logger.info(String.format("branchCommit error code:%s message:%s", ((TxcException)ee).getErrcode().errCode, ee.getMessage()));
                                branchInfoList.removeAll(_branchInfos); _branchInfos.clear(); continue;
                            }
                            // Read-only, "command denied" and "not allowed" SQL errors are
                            // likewise treated as done, so the branches are dropped instead of
                            // being retried.
                            if (ee instanceof SQLException && (message
                                    .indexOf("read-only") != -1 || message
                                    .indexOf("command denied") != -1 || message.indexOf("not allowed") != -1)) {
                                logger.info(String.format("branchCommit error code:%d state:%s message:%s", new Object[] {
                                        Integer.valueOf(((SQLException)ee).getErrorCode()), ((SQLException)ee).getSQLState(), ee.getMessage() }));
                                branchInfoList.removeAll(_branchInfos); _branchInfos.clear(); continue;
                            }
                        }
                        if (errorMsg == null) errorMsg = ee.getMessage();
                    } finally {
                        if (_conn != null) _conn.close();
                    }
                }
            }
        }
        if (errorMsg != null) {
            throw new TxcException(errorMsg);
        }
    }

    /**
     * Rolls back on the branch's own data source. A TxcException, including a dirty-read failure,
     * is rethrown unchanged and so never triggers failover. Only a SQLException whose message has
     * one of the three permission texts tries the other data sources. If failover also fails, the
     * original SQLException is rethrown; any other exception is wrapped in a SQLException.
     */
    @Override
    public void rollback2(BranchInfo branchInfo) throws SQLException {
        TxcDataSource txcDataSource = DataSourceRegistry.getDataSource(branchInfo.getDbKey());
        logger.info(String.format("[%d:%d] start branchRollback [%s]", KeyUtil.getTransactionId(branchInfo.getXid()), branchInfo.getBranchId(), txcDataSource
                .getDbKey()));
        try {
            branchRollback(branchInfo, txcDataSource);
        } catch (Exception e) {
            if (e instanceof TxcException)
                throw (TxcException)e;
            if (e instanceof SQLException) {
                logger.info(String.format("branchRollback error code:%d state:%s message:%s", new Object[] { Integer.valueOf(((SQLException)e)
                        .getErrorCode()), ((SQLException)e).getSQLState(), e.getMessage() }));
                if (e.getMessage() != null && (e.getMessage()
                        .indexOf("read-only") != -1 || e.getMessage()
                        .indexOf("command denied") != -1 || e.getMessage().indexOf("not allowed") != -1)) {
                    logger.info(String.format("Start failOver rollback branchId:[%d] [%s]", new Object[] { Long.valueOf(branchInfo.getBranchId()), txcDataSource.getDbKey() }));
                    if (failOverRollback(branchInfo, DataSourceRegistry.getOtherDataSources(txcDataSource))) {
                        return;
                    }
                }
                throw (SQLException)e;
            }
            throw new SQLException(e);
        }
    }

    /**
     * Wraps one branch in a list for deleteUndoLogs; branchRollback calls it on its open
     * transactional connection, so the delete commits together with the undo statements.
     */
    public void deleteUndoLog(BranchInfo branchInfo, TxcConnection conn) throws SQLException {
        List<BranchInfo> branchInfoList = Arrays.asList(branchInfo);
        deleteUndoLogs(branchInfoList, conn);
    }

    /**
     * A null argument uses the default of 7 days, while zero or a negative value turns cleaning
     * off entirely. Each registered data source is cleaned on its own in batches of 100. A failure
     * on one is logged and skipped, and the summary line with its count is written either way.
     */
    @Override
    public void cleanOldLogs(Integer clean_days) {
        int origin_num = 100;
        int days = 7;
        if (clean_days != null) {
            if (clean_days.intValue() <= 0) {
                return;
            }
            days = clean_days.intValue();
        }
        Iterator<String> it = DataSourceRegistry.getDataSources().keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            TxcDataSource async_ds = (TxcDataSource)DataSourceRegistry.getDataSources().get(key);
            long start = System.currentTimeMillis();
            CleanStats stats = new CleanStats(this);
            try {
                cleanLogBatches(async_ds, days, origin_num, stats);
                logger.info("TxcLogManager _cleanOldTxcLog invoked.");
            } catch (Exception ex) {
                logger.info(String.format("clean old undo log ignore failed on dbKey:%s %s", new Object[] { key, ex.getMessage() }));
            } finally {
                long end = System.currentTimeMillis();
                logger.info(String.format("clean old undo log dbKey:%s appName:%s dbName:%s total:%d with days:%d cost:%d ms", new Object[] { key, async_ds
                        .getUrl(), async_ds.getDbKey(), Long.valueOf(stats
                        .totalClean), Integer.valueOf(days), Long.valueOf(end - start) }));
            }
        }
    }

    /**
     * Builds one "delete ... where id in (...)" statement from the branch ids, since a row's id
     * column holds its branch id. Example: ids 11 and 12 give "where id in (11,12)". The early
     * return for an empty list avoids the invalid "in ()".
     */
    public void deleteUndoLogs(List<BranchInfo> backInfos, TxcConnection conn) throws SQLException {
        if (backInfos.isEmpty()) return;
        StringBuilder id = new StringBuilder();

        StringBuilder delUndoCntStr = new StringBuilder("delete from ");
        delUndoCntStr.append(undoLogTable);
        boolean addFlag = false;
        delUndoCntStr.append(" where id in (");
        for (BranchInfo info : backInfos) {
            if (addFlag) {
                id.append(",");
            } else {
                addFlag = true;
            }
            id.append(info.getBranchId());
        }
        String ids = id.toString();
        delUndoCntStr.append(ids).append(")");
        long start = System.currentTimeMillis();
        PreparedStatement ps = null;
        try {
            // The statement runs on the underlying JDBC connection, so it joins whatever
            // auto-commit state or transaction that connection is in.
            ps = conn.getTargetConnection().prepareStatement(delUndoCntStr.toString());
            ps.executeUpdate();
        } catch (Throwable e) {
            logger.logErrorInfo(TxcErrCode.DBDeleteUndoError, e);
            // Every failure is logged with DBDeleteUndoError; SQLExceptions pass through as they
            // are, and other throwables are wrapped so callers only see SQLException.
            if (e instanceof SQLException) throw e;
            throw new SQLException(e);
        } finally {
            if (ps != null) ps.close();
            long end = System.currentTimeMillis();
            logger.info(String.format("delete [%s] cost %d ms.", ids, Long.valueOf(end - start)));
        }
    }

    /**
     * Reads the branch's pending undo row (status 0) with FOR UPDATE, so when the connection has
     * auto-commit off the row stays locked until the rollback transaction ends. Returns null when
     * the query yields an empty string, which callers treat as nothing to undo. Otherwise it
     * decodes the row into a context and logs each entry's SQL as "[i/n]".
     */
    private TxcRuntimeContext selectUndoLog(String xid, long branchId, TxcConnection conn) {
        String sql = String.format("select * from %s where status = 0 and id = %d order by id desc for update", new Object[] { undoLogTable, Long.valueOf(branchId) });
        logger.info(String.format("[%d:%d] [%s]", new Object[] { Long.valueOf(KeyUtil.getTransactionId(xid)), Long.valueOf(branchId), sql }));
        List<TxcRuntimeContext> contextList = new ArrayList<TxcRuntimeContext>();

        long start2 = 0L;
        // The start time is taken only when debug logging is on, because only the debug path
        // reports the cost.
        if (logger.isDebugEnabled2()) {
            start2 = System.currentTimeMillis();
        }
        try {
            String context = conn.queryUndoLog(conn, sql);
            if (StringUtils.isNotEmpty(context)) contextList.add(TxcRuntimeContext.decode(context));
        } finally {
            if (logger.isDebugEnabled2()) {
                long end2 = System.currentTimeMillis();
                logger.debug(String.format("selectUndoLog:[%s] cost %d ms.", new Object[] { sql, Long.valueOf(end2 - start2) }));
            }
        }
        if (contextList == null || contextList.size() == 0) {
            logger.info(String.format("[%s:%d] no txc_undo_log", new Object[] { xid, Long.valueOf(branchId) }));
            return null;
        }
        if (contextList.size() > 1) {
            String msg = String.format("[%s:%d] check txc_undo_log, trx info duplicate", new Object[] { xid, Long.valueOf(branchId) });
            logger.info(msg);
            throw new TxcException(msg);
        }
        TxcRuntimeContext context = contextList.get(0);
        int i = 0;
        for (Iterator iterator = context.getEntries().iterator(); iterator.hasNext(); ) {
            TableMetaEntry tableMetaEntry = (TableMetaEntry)iterator.next();
            logger.info(String.format("[%d:%d] [%d/%d] [%s]", new Object[] { Long.valueOf(KeyUtil.getTransactionId(xid)), Long.valueOf(branchId), Integer.valueOf(++i), Integer.valueOf(context.getEntries().size()), tableMetaEntry
                    .getSql() }));
        }
        return context;
    }


    /**
     * Loads table metadata once, by the after image's table name or the before image's when the
     * first is null, and sets it on both images so they are read with the same column layout.
     */
    protected void setupTableMeta(TxcConnection conn, TableMetaEntry entry) {
        TxcTable after = entry.getAfterImage();
        TxcTable before = entry.getBeforeImage();
        String dbTableName = after.getTableName();
        if (dbTableName == null) {
            dbTableName = before.getTableName();
        }
        TableMeta tableMeta = TableMetaLoader.getTableMeta(conn, dbTableName);
        after.setTableMeta(tableMeta);
        before.setTableMeta(tableMeta);
    }

    protected void checkDirtyRead(TxcConnection conn, TableMetaEntry entry) {
        // Re-reads the logged rows with the entry's own select and where clauses, locking them,
        // and compares their text form with the entry's after image; any difference throws
        // LOGICERROR with both images in the message.
        String sql = String.format("%s %s FOR UPDATE", new Object[] { entry.getSelectSql(), entry.getWhereSql() });
        // Both images start empty so the error text and the log line in the finally block still
        // make sense if loading fails early.
        String loggedImage = "";
        String currentImage = "";
        StringBuilder error = new StringBuilder();
        long start = System.currentTimeMillis();
        try {
            TxcTable logged = entry.getAfterImage();
            loggedImage = logged.toString();
            error.append("--Log:[").append(loggedImage).append("]");

            TxcTable current = new TxcTable();
            // The fresh image reuses the logged metadata so its text form is built the same way
            // and a plain string comparison is meaningful.
            current.setTableMeta(logged.getTableMeta());
            current.loadFromDb(conn, sql);
            currentImage = current.toString();
            error.append("--Db[").append(currentImage).append("]");

            // an insert whose rows are already gone from the database is not a conflict
            if (loggedImage.equals(currentImage) || (entry.sqlType == SqlType.INSERT && StringUtils.isEmpty(currentImage)))
                return;
            throw new TxcException(ResultCode.LOGICERROR.getCode(), "dirty read:" + error
                    .toString());
        } catch (SQLException e) {
            // Database errors during the check are wrapped as TxcException with xid:branchId and
            // the images collected so far; rollback2 rethrows that type unchanged.
            throw new TxcException(e, entry.getXid() + ":" + entry.getBranchId() + "checkDirtyRead error:" + error

                    .toString());
        } finally {
            long cost = System.currentTimeMillis() - start;
            logger.info("[" + KeyUtil.getTransactionId(entry.getXid()) + ":" + entry.getBranchId() + "]  [" + sql + "]  [ cost " + cost + " ms]");
        }
    }


    /**
     * Returns "conn:<hashCode>:<TRUE|FALSE>", where %B upper-cases the auto-commit flag, or null
     * if the target connection cannot be read.
     */
    public static String getConnectionInfo(TxcConnection conn) {
        String info = null;
        try {
            Connection c = conn.getTargetConnection();
            info = String.format("conn:%d:%B", new Object[] { Integer.valueOf(c.hashCode()), Boolean.valueOf(c.getAutoCommit()) });
        } catch (Throwable ignored) {
        }
        return info;
    }


    /**
     * Used only to label log lines, so any failure gives null rather than an exception.
     */
    public static String getDbKey(TxcConnection conn) {
        String dbKey = null;
        try {
            dbKey = conn.getDataSource().getDbKey();
        } catch (Throwable ignored) {
        }
        return dbKey;
    }


    /**
     * Runs the whole undo for one branch in a single local transaction: auto-commit off, lock and
     * read the undo row, undo every entry, delete the row, commit. Any exception rolls back and is
     * rethrown. The finally block restores auto-commit and closes the connection; under JDBC,
     * switching auto-commit back on also commits the still-open transaction left when no undo row
     * was found.
     */
    private void branchRollback(BranchInfo branchInfo, TxcDataSource ds) throws SQLException {
        TxcConnection conn = null;
        try {
            conn = (TxcConnection) ds.getConnection();
            conn.getTargetConnection().setAutoCommit(false);
            TxcRuntimeContext context = selectUndoLog(branchInfo.getXid(), branchInfo.getBranchId(), conn);
            if (context == null)
                return;
            // Entries are undone from last to first so that later changes are reversed before the
            // ones they built on. Example: with entries A, B, C, the undo order is C, B, A.
            for (int i = context.getEntries().size(); i > 0; i--) {
                TableMetaEntry tableMetaEntry = (TableMetaEntry)context.getEntries().get(i - 1);

                // The xid and branch id are copied onto each entry because checkDirtyRead builds
                // its log and error text from them.
                tableMetaEntry.setXid(branchInfo.getXid());
                tableMetaEntry.setBranchId(branchInfo.getBranchId());

                logger.info(String.format("[%d:%d] [%s]", new Object[] { Long.valueOf(KeyUtil.getTransactionId(branchInfo.getXid())), Long.valueOf(branchInfo.getBranchId()), tableMetaEntry
                        .getSql() }));
                setupTableMeta(conn, tableMetaEntry);
                // The dirty-read check runs only for entries without options; entries that carry
                // options are undone without comparing the database with their after image.
                if (tableMetaEntry.getOptions() == null || tableMetaEntry.getOptions().isEmpty()) {
                    checkDirtyRead(conn, tableMetaEntry);
                }
                UndoLogBuilder.build(tableMetaEntry).executeUndo(conn);
            }
            deleteUndoLog(branchInfo, conn);
            conn.getTargetConnection().commit();
        } catch (Exception e) {
            if (conn != null)
                conn.getTargetConnection().rollback();
            throw e;
        } finally {
            if (conn != null) {
                conn.getTargetConnection().setAutoCommit(true);
                conn.close();
            }
        }
    }


    /**
     * Tries the remaining data sources in the iterator's order and stops at the first one whose
     * branchRollback succeeds. A failure on one is logged and the next is tried; false means every
     * candidate failed.
     */
    private boolean failOverRollback(BranchInfo branchInfo, Iterator<TxcDataSource> dataSourceIterator) {
        while (dataSourceIterator.hasNext()) {
            TxcDataSource txcDataSource = dataSourceIterator.next();
            try {
                logger.info(String.format("[%d:%d] start failOver branchRollback [%s]", new Object[] { Long.valueOf(KeyUtil.getTransactionId(branchInfo
                        .getXid())), Long.valueOf(branchInfo.getBranchId()), txcDataSource
                        .getDbKey() }));
                branchRollback(branchInfo, txcDataSource);
                return true;
            } catch (Exception e) {
                logger.info(String.format("failOver rollback branchId:[%d] [%s] failed.", new Object[] { Long.valueOf(branchInfo.getBranchId()), txcDataSource.getDbKey() }));
            }
        }
        return false;
    }


    /**
     * Repeats cleanOldUndoLog with a limit of origin_num and stops on the first round that deletes
     * fewer rows than that. Each full round closes its connection, pauses for 10 ms and takes a
     * fresh one. Example: 250 old rows with limit 100 take rounds of 100, 100 and 50, ending with
     * totalClean 250 and rounds 3.
     */
    private void cleanLogBatches(TxcDataSource ds, int clean_days, int origin_num, CleanStats stats) throws SQLException {
        TxcConnection c = null;
        try {
            c = (TxcConnection) ds.getConnection();
            boolean first = true;
            while (true) {
                if (!first) {
                    logger.info("_cleanOldTxcLog got a new connection");
                } else {
                    first = false;
                }
                int count = c.cleanOldUndoLog(undoLogTable, clean_days, origin_num);
                logger.info("_cleanOldTxcLog just cleaned " + count + " while requiring " + origin_num);
                stats.totalClean += (long) count;
                stats.rounds += 1L;
                // A short round means no more rows qualify, so the loop exits and the finally
                // block closes the current connection.
                if (count < origin_num) {
                    logger.info("_cleanOldTxcLog exit when count: " + count + " totalClean: " + stats.totalClean + " round: " + stats.rounds);

                    return;
                }
                if (c != null) {
                    logger.info("_cleanOldTxcLog connection[AutoCommit=" + c.getAutoCommit() + "] released.");
                    c.close();
                }
                try {
                    // An interrupt during the pause is swallowed and cleaning simply carries on
                    // with the next round.
                    Thread.sleep(10L);
                } catch (InterruptedException iex) {}

                c = (TxcConnection) ds.getConnection();
            }
        } finally {
            // Closes whichever connection is current when the loop returns or a round throws.
            if (c != null) {
                c.close();
            }
        }
    }

}
