/*
 * Manages rows of the txc_undo_log table. It inserts a branch's encoded undo record, deletes
 * records once branches commit, and reads a record back to roll a branch back. As a line
 * collector, addLines handles committed branches by replaying commit-retry ones and batch-deleting
 * the others' records per server. addLine rolls one branch back through BranchRollbackCallback,
 * which calls back into selectUndoLog, loadTableMeta, checkDirtyRead and deleteUndoLog. Rows are
 * keyed by an id composed from xid and branch id, so insert, select and delete all compose it the
 * same way.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.branch.datasource.DataSourceRegistry;
import com.taobao.txc.common.BranchInfo;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcMode;
import com.taobao.txc.common.XidUtils;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.util.blob.BlobUtils;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcDataSource;
import com.taobao.txc.parser.api.TxcLineCollector;
import com.taobao.txc.parser.meta.TableMeta;
import com.taobao.txc.parser.meta.TableMetaCache;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcLogStatus;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;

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

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.support.TransactionTemplate;

public class UndoLogManager implements TxcLineCollector {

    private static final LoggerWrap LOG = LoggerInit.logger;

    /**
     * Table name shared by every query in this class; it is formatted straight into the SQL text.
     */
    private static String TABLE_NAME = "txc_undo_log";

    /**
     * Collects the distinct server values from the table. It reads at most two pages of 1000 rows
     * and stops early once a page comes back empty.
     */
    public static Set<String> listServers(JdbcTemplate cobarJt) {
        int pageSize = 1000;
        int pageNum = -1;

        Set<String> serverSet = new HashSet<String>();
        for (int i = 0; i < 2; ++i) {
            pageNum++;
            // pageNum 0 gives "limit 0, 1000" and pageNum 1 gives "limit 1000, 1000", so at most
            // 2000 rows are examined.
            String sql = String.format("select id, server, status from %s limit %d, %d", TABLE_NAME, pageNum * pageSize, pageSize);
            if (LOG.isDebugEnabled())
                LOG.debug(sql);

            List<Map<String, Object>> datas = cobarJt.queryForList(sql);
            if (datas.size() == 0) {
                break;
            }

            for (Map<String, Object> data : datas) {
                serverSet.add((String) data.get("server"));
            }
        }

        if (serverSet.size() > 0) {
            LOG.info(serverSet.toString());
        }
        return serverSet;
    }

    /**
     * Uses the same two-page scan as listServers but keeps only servers that have a row whose
     * status equals the RT_JOURNEL value.
     */
    public static Set<String> listJournalServers(JdbcTemplate cobarJt) {
        int pageSize = 1000;
        int pageNum = -1;

        Set<String> serverSet = new HashSet<String>();
        for (int i = 0; i < 2; ++i) {
            pageNum++;
            String sql = String.format("select id, server, status from %s limit %d, %d", TABLE_NAME, pageNum * pageSize, pageSize);
            if (LOG.isDebugEnabled())
                LOG.debug(sql);

            List<Map<String, Object>> datas = cobarJt.queryForList(sql);
            if (datas.size() == 0) {
                break;
            }

            for (Map<String, Object> data : datas) {
                Number status = (Number) data.get("status");
                String server = (String) data.get("server");
                // Both sides are compared as decimal strings, so the match does not depend on
                // which Number subtype the driver returns for the status column.
                if (status.toString().equalsIgnoreCase(
                        String.valueOf(TxcLogStatus.RT_JOURNEL.getValue()))) {
                    serverSet.add(server);
                }
            }
        }

        if (serverSet.size() > 0) {
            LOG.info(serverSet.toString());
        }
        return serverSet;
    }

    /**
     * Returns one map per matching row, each holding the "server" column; xid and branch id are
     * bound as parameters.
     */
    public static List<?> queryServersByXid(JdbcTemplate cobarJt, String xid, long branchId) {
        String sql = String.format("select server from %s where xid=? and branch_Id=?", TABLE_NAME);
        if (LOG.isDebugEnabled())
            LOG.debug(sql);
        return cobarJt.queryForList(sql, xid, branchId);
    }

    /**
     * 插入记录
     *
     * @param conn
     * @param sqlUndoLog
     * @throws java.sql.SQLException
     */
    public static void insertUndoLog(ITxcConnection conn, TxcRuntimeContext sqlUndoLog)
            throws SQLException {
        // A null record is logged and skipped without raising an error to the caller.
        if (sqlUndoLog == null) {
            LOG.error("", "txcLog is null");
            return;
        }

        String txId = sqlUndoLog.getXid();
        long branchId = sqlUndoLog.getBranchId();
        // This id is the primary key that selectUndoLog and deleteUndoLogs recompute from the same
        // xid and branch id.
        long id = XidUtils.composeId(txId, branchId);
        String server = sqlUndoLog.getServer();
        String formatSql = "INSERT INTO ";
        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append(formatSql).append(TABLE_NAME);
        sqlSb.append("(id, xid, branch_id, rollback_info, ");
        sqlSb.append("gmt_create, gmt_modified, status, server)");
        sqlSb.append(" VALUES(");
        sqlSb.append("?,");// 'id',
        sqlSb.append("?,");// 'xid',
        sqlSb.append("?,");// 'branch_id',
        sqlSb.append("?,");// 'rollback_info'
        sqlSb.append("now(),");// 'gmt_create'
        sqlSb.append("now(),");// 'gmt_modified'
        // The status is written into the SQL text as a literal, so only five values are bound: id,
        // xid, branch_id, rollback_info and server, in that order.
        sqlSb.append(sqlUndoLog.getStatus()).append(",");// 'status'
        sqlSb.append("?)");// 'server'

        PreparedStatement ps = null;
        try {
            ps = (conn.getTargetConnection()).prepareStatement(sqlSb.toString());
            ps.setLong(1, id);
            ps.setString(2, txId);
            ps.setLong(3, branchId);
            // The whole record, including every rollback entry, is encoded to a string and stored
            // as a blob; UndoLogRowMapper decodes it back.
            ps.setBlob(4, BlobUtils.stringToBlob(sqlUndoLog.encode()));
            ps.setString(5, server);
            ps.executeUpdate();

            if (LOG.isDebugEnabled()) {
                LOG.debug(sqlUndoLog.getXid());
                LOG.debug(sqlUndoLog.getBranchId() + "");
                LOG.debug("size:" + sqlUndoLog.getRollbackInfos().size());
                for (RollbackInfor rollbackInfo : sqlUndoLog.getRollbackInfos()) {
                    LOG.debug(rollbackInfo.toString());
                }
                LOG.debug(sqlUndoLog.encode());
            }
        } catch (Exception e) {
            // Failures are logged with the encoded record and rethrown as SQLException, with
            // non-SQL exceptions wrapped.
            LOG.logError(String.format("%s:%d %s", txId, branchId, sqlUndoLog.encode()), TxcErrCode.InsertTxcLogError, e);

            if (e instanceof SQLException){
                throw (SQLException) e;
            }
            throw new SQLException(e);
        } finally {
            if (ps != null) {
                ps.close();
            }
            // Runs in finally, so the cost line is logged on failure as well; the elapsed time
            // comes from the record itself.
            LOG.info(String.format("%d:%d insertUndoLog cost %d ms", XidUtils.getTransactionId(txId), branchId, sqlUndoLog.getElapsedMillis()));
        }
    }

    /**
     * Handles committed branches. Commit-retry branches are replayed and removed from the list
     * passed in. The rest are grouped by server and their undo records deleted in batches.
     */
    @Override
    public void addLines(List<BranchInfo> branches) {
        //对于commit retry，直接在这里进行
        Iterator<BranchInfo> itr = branches.iterator();
        // Removal goes through the iterator so the list can shrink while it is being walked; the
        // caller's list is changed in place.
        while (itr.hasNext()) {
            BranchInfo tb = itr.next();
            if (tb.getMode().getValue() == TxcMode.COMMIT_RETRY_MODE.getValue()) {
                RetryingExecutor.retryStatement(tb.getXid(), tb.getBranchId(), tb.getServer(),
                        tb.getRetryInfo());
                itr.remove();
            }
        }

        // Grouping by server lets each server's data source get one JdbcTemplate for all of its
        // deletes.
        Map<String, List<BranchInfo>> map = new HashMap<String, List<BranchInfo>>();
        for (BranchInfo tb : branches) {
            List<BranchInfo> tbs = map.get(tb.getServer());
            if (tbs == null) {
                tbs = new ArrayList<BranchInfo>();
                map.put(tb.getServer(), tbs);
            }
            tbs.add(tb);
        }

        for (String server : map.keySet()) {
            List<BranchInfo> tbs = map.get(server);
            JdbcTemplate template = new JdbcTemplate(DataSourceRegistry
                    .getDataSource(server).getTargetDataSource());
            if (LOG.isDebugEnabled()) {
                for (BranchInfo tb : tbs) {
                    LOG.debug(String.format("%s:%d branchCommit %s", tb.getXid(), tb.getBranchId(), server));
                }
            }
            // Deletes are issued in batches of 1000: 2500 branches give deletes of 1000, 1000 and,
            // after the loop, 500. An exact multiple leaves an empty final batch, which
            // deleteUndoLogs ignores.
            List<BranchInfo> tbs1000 = new ArrayList<BranchInfo>();
            for (BranchInfo tb : tbs) {
                tbs1000.add(tb);
                if (tbs1000.size() == 1000) {
                    deleteUndoLogs(tbs1000, template);
                    tbs1000.clear();
                }
            }
            deleteUndoLogs(tbs1000, template);
        }
    }

    /**
     * Rolls back one branch. The transaction manager and the JdbcTemplate share the branch's
     * target data source, so the callback's reads, undo statements and delete all run in one local
     * transaction.
     */
    @Override
    public void addLine(final BranchInfo branch) {
        TxcDataSource tds = DataSourceRegistry.getDataSource(branch.getServer());
        DataSource ds = tds.getTargetDataSource();
        DataSourceTransactionManager dstm = new DataSourceTransactionManager(
                ds);
        TransactionTemplate transactionTemplate = new TransactionTemplate(dstm);
        final JdbcTemplate jdbctemplate = new JdbcTemplate(ds);

        LOG.info(String.format("start branchRollback [%d:%d]  [%s]", XidUtils.getTransactionId(branch.getXid()), branch.getBranchId(), tds.getJdbcUrl()));

        transactionTemplate.execute(new BranchRollbackCallback(this, branch, jdbctemplate));
    }

    /**
     * Single-branch form of deleteUndoLogs, used by the rollback callback after replay.
     */
    public void deleteUndoLog(BranchInfo branch, JdbcTemplate cobarJt) {
        deleteUndoLogs(Arrays.asList(branch), cobarJt);
    }

    public void deleteUndoLogs(List<BranchInfo> branches, JdbcTemplate cobarJt) {
        // An empty list returns early, since "in ()" would not be valid SQL.
        if (branches.isEmpty()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        boolean isfirst = true;
        for (BranchInfo branch : branches) {
            if (isfirst == false) {
                sb.append(",");
            } else {
                isfirst = false;
            }
            // The ids are composed from xid and branch id, matching the id that
            // insertUndoLog writes.
            sb.append(XidUtils.composeId(branch.getXid(), branch.getBranchId()));
        }

        // Ids are inlined as numbers, for example "id in (11,12)". Only rows with the COMMON_LOG
        // status are removed, so rows with other statuses stay.
        String sql = String.format("delete from %s where id in (%s) and status = %d",
                TABLE_NAME, sb.toString(), TxcLogStatus.COMMON_LOG.getValue());

        long t1 = System.currentTimeMillis();
        cobarJt.execute(sql);
        long t2 = System.currentTimeMillis();
        LOG.info(String.format("[%s] cost %d ms.", sql, (t2 - t1)));
    }

    /**
     * Loads the undo record for one branch. It returns null when no row with status 0 exists and
     * throws TxcException when more than one matches. Each rollback entry's summary is logged at
     * info level before the record is returned.
     */
    TxcRuntimeContext selectUndoLog(String txId, long branchId,
                                    JdbcTemplate jdbctemplate) {
        TxcRuntimeContext sqlUndoLog = null;
        long id = XidUtils.composeId(txId, branchId);
        // 只查询status=0的记录
        String sql = String.format("select * from %s where status = 0 && id = %d order by id desc", TABLE_NAME, id);

        // The start time is taken only when debug logging is on, which is also the only case where
        // it is read.
        long t1 = 0;
        if (LOG.isDebugEnabled())
            t1 = System.currentTimeMillis();

        List<TxcRuntimeContext> sqlUndoLogs = null;
        try {
            // The finally block logs the query cost even when the query or the row mapping throws.
            sqlUndoLogs = jdbctemplate.query(sql, new UndoLogRowMapper(this));
        } finally {
            if (LOG.isDebugEnabled()) {
                long t2 = System.currentTimeMillis();
                LOG.debug(String.format("selectUndoLog:[%s] cost %d ms.", sql, (t2 - t1)));
            }
        }

        if (sqlUndoLogs == null || sqlUndoLogs.size() == 0) {
            LOG.info(String.format("[%s:%d] no txc_undo_log", txId, branchId));
            return null;
        } else {
            // A composed id should match at most one row; finding several is treated as an error
            // rather than picking one.
            if (sqlUndoLogs.size() > 1) {
                String info = String.format("[%s:%d] check txc_undo_log, trx info duplicate", txId, branchId);
                LOG.info(info);
                throw new TxcException(info);
            }

            sqlUndoLog = sqlUndoLogs.get(0);
            int i = 0;
            for (RollbackInfor lineUndoLog : sqlUndoLog.getRollbackInfos()) {
                LOG.info(String.format("[%s:%d][%d/%d] %s",
                        txId, branchId, ++i, sqlUndoLog.getRollbackInfos().size(),
                        lineUndoLog.getSummary()));
            }
            return sqlUndoLog;
        }
    }

    /**
     * Attaches table metadata to both the before and after images of one entry. It looks in
     * TableMetaCache first and loads from the database on a miss.
     */
    protected void loadTableMeta(JdbcTemplate jdbctemplate,
                                 RollbackInfor lineUndoLog) {
        TxcTable tab1 = lineUndoLog.getOriginalValue();
        TxcTable tab2 = lineUndoLog.getPresentValue();
        // The table name comes from the before image, falling back to the after image when the
        // before image has none.
        String tableName = tab1.getTableName() == null ? tab2.getTableName() : tab1.getTableName();
        TableMeta objMetaData = null;
        try {
            // Any exception from the cache lookup is swallowed and treated as a miss, which leads
            // to a load from the database.
            objMetaData = TableMetaCache.getFromCache(tableName);
        } catch (Exception e) {
        }

        if (objMetaData == null) {
            DataSource ds = null;
            Connection con = null;
            try {
                ds = jdbctemplate.getDataSource();
                // DataSourceUtils returns the connection bound to the current Spring transaction
                // when there is one, and releaseConnection leaves such a connection open.
                con = DataSourceUtils.getConnection(ds);
                objMetaData = TableMetaCache.load(con, null, tableName);
            } finally {
                if (con != null) {
                    DataSourceUtils.releaseConnection(con, ds);
                }
            }
        }

        // Both images share one metadata object, which checkDirtyRead later copies onto the rows
        // it re-reads.
        tab1.setTableMeta(objMetaData);
        tab2.setTableMeta(objMetaData);
    }

    /**
     * Re-reads the rows named by the entry's select and where clause with FOR UPDATE, which locks
     * them. It then compares their string form with the logged after image. A mismatch throws
     * TxcException with the LOGICERROR code, which aborts the rollback before the undo statement
     * runs.
     */
    protected void checkDirtyRead(final JdbcTemplate jdbctemplate,
                                  RollbackInfor lineUndoLog) {
        String locksql = String.format("%s %s FOR UPDATE",
                lineUndoLog.getSelectSql(), lineUndoLog.getWhereCondition());
        long t1 = System.currentTimeMillis();
        String logValue = "";
        String dbValue = "";
        StringBuilder debugInfo = new StringBuilder();

        try {
            TxcTable tab2 = lineUndoLog.getPresentValue();
            logValue = tab2.toString();
            debugInfo.append("--Log:[").append(logValue).append("]");

            // re-read the current rows under lock and compare them with the logged image
            TxcTable tabDb = new TxcTable();
            tabDb.setTableMeta(tab2.getTableMeta());
            tabDb.queryFrom(jdbctemplate, locksql);
            dbValue = tabDb.toString();
            debugInfo.append("--Db[").append(dbValue).append("]");
        } catch (SQLException e) {
            throw new TxcException(e, lineUndoLog.getXid()
                    + ":" + lineUndoLog.getBranchId() + "checkDirtyRead error:" + debugInfo.toString());
        } finally {
            if (LOG.isDebugEnabled()) {
                long t2 = System.currentTimeMillis();
                LOG.debug(lineUndoLog.getXid() + ":"
                        + lineUndoLog.getBranchId() + locksql
                        + " cost " + (t2 - t1) + " ms");
            }
        }

        // Equal strings mean the rows still hold what the branch wrote, so undoing them cannot
        // overwrite later changes.
        if (!logValue.equals(dbValue)) {
            String errStr = "dirty read:" + debugInfo.toString();
            throw new TxcException(ResultCode.LOGICERROR.getCode(), errStr);
        }
    }
}
