/*
 * Extends the shared connection wrapper with the undo-log table operations: inserting a branch's
 * rollback record, reading one back and purging old rows. Each method checks the database type,
 * builds either MySQL-style SQL or an Oracle form, and runs it on the target connection beneath
 * the wrapper. On Oracle, an empty_blob placeholder is inserted first, and the rollback blob is
 * then written and read through setBinaryStream and getBinaryStream, found by reflection on the
 * driver's Blob. Non-SQL failures are wrapped in SQLException, and statements and result sets are
 * closed in finally blocks.
 */
package com.taobao.txc.datasource.cobar;

import com.taobao.txc.common.BranchKeys;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.util.blob.BlobUtils;
import com.taobao.txc.common.util.text.TextUtils;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcSqlItem;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.ConnectionHolder;
import com.taobao.txc.resourcemanager.jdbc.api.DataSourceWrapper;
import com.taobao.txc.resourcemanager.jdbc.wrapper.ConnectionWrapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

public class UndoLogConnection extends ConnectionWrapper {

    public UndoLogConnection(Connection connection, DataSourceWrapper dataSourceWrapper) {
        super(connection, dataSourceWrapper);
    }



    @Override
    public int deleteUndoLogs(String tableName, int retentionDays, int limit) throws SQLException {
        // A limit of zero or less deletes nothing and returns 0 without touching the database.
        if (limit < 1) {
            return 0;
        }
        StringBuilder builder = new StringBuilder("DELETE FROM ");
        builder.append(tableName);
        int rows;
        // Rows whose gmt_modified is earlier than the date retentionDays before today are purged,
        // and that date is inlined into the SQL as a quoted literal.
        String date = TextUtils.dateDaysAgo(retentionDays);
        PreparedStatement ps = null;
        try {
            // Non-Oracle form, e.g. table txc_undo_log with limit 500: DELETE FROM txc_undo_log
            // WHERE gmt_modified < '<date>' LIMIT 500, so one call removes at most limit rows.
            if (getDbType() != TxcDbType.ORACLE) {
                builder.append(" WHERE gmt_modified < '").append(date).append("'");
                builder.append(" LIMIT ").append(limit);
                ps = getTargetConnection().prepareStatement(builder.toString());
                rows = ps.executeUpdate();
            } else {
                // The Oracle form converts the date with to_date in yyyy-mm-dd format; no LIMIT
                // clause is appended here, so the statement deletes every matching row.
                builder.append(" WHERE gmt_modified < to_date('").append(date).append("','yyyy-mm-dd')");

                ps = getTargetConnection().prepareStatement(builder.toString());
                rows = ps.executeUpdate();
            }
        }catch (Exception e) {
            // SQLExceptions pass through unchanged and anything else is wrapped, so callers only
            // ever see SQLException.
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }else {
                throw new SQLException(e);
            }
        }finally {
            if (ps != null) {
                ps.close();
            }
        }

        return rows;
    }

    @Override
	public void insertUndoLog(TxcRuntimeContext txcLog, String txcTableName) throws SQLException{
        // A null context is logged and ignored rather than raised, so no row is written.
        if (txcLog == null) {
            logger.error("", "txcLog is null");
            return;
        }
        String xid = txcLog.getXid();
        long branchId = txcLog.getBranchId();
        String server = txcLog.getServer();

        // Column mapping: id and branch_id both receive branchId, xid is second, and rollback_info
        // is the encoded context as a blob. Both timestamps come from now(), status is inlined as
        // a literal, and server is bound as parameter 5.
        if (getDbType() != TxcDbType.ORACLE) {
            StringBuilder builder = new StringBuilder("INSERT INTO ");
            builder.append(txcTableName);
            builder.append("(id, xid, branch_id, rollback_info, ");
            builder.append("gmt_create, gmt_modified, status, server)");
            builder.append(" VALUES(");
            builder.append("?,");
            builder.append("?,");
            builder.append("?,");
            builder.append("?,");
            builder.append("now(),");
            builder.append("now(),");
            builder.append(txcLog.getStatus());
            builder.append(",?)");
            PreparedStatement ps = null;
            try {
                ps = getTargetConnection().prepareStatement(builder.toString());
                ps.setLong(1, branchId);
                ps.setString(2, xid);
                ps.setLong(3, branchId);
                ps.setBlob(4, BlobUtils.toBlob(txcLog.encode()));
                ps.setString(5, server);
                ps.executeUpdate();
                // The debug dump encodes the context again, which costs an extra encode only when
                // debug logging is on.
                if (logger.isDebugEnabled()) {
                    logger.debug(txcLog.getXid());
                    logger.debug("" + txcLog.getBranchId());
                    logger.debug("size:" + txcLog.getSqlItems().size());
                    for (TxcSqlItem txcLogDetail : txcLog.getSqlItems()) {
                        logger.debug(txcLogDetail.toString());
                    }
                    logger.debug(txcLog.encode());
                }
            }catch (Exception e) {
                // The error log carries the xid, the branch id and the full encoded context so the
                // failed record can be identified.
                logger.logError(String.format("%s:%d %s", xid, branchId, txcLog.encode()), TxcErrCode.InsertTxcLogError, e);
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                }else {
                    throw new SQLException(e);
                }
            }finally {
                if (ps != null) {
                    ps.close();
                }
                // Runs in finally, so the timing line is logged on success and on failure alike;
                // the elapsed time is taken from the context, not measured here.
                logger.info(String.format("[%d:%d] insertUndoLog cost %d ms",
                        BranchKeys.getTransactionId(xid), branchId, txcLog.getElapsedMillis()));
            }
        }else {
            // Oracle: insert an empty blob first, then write the undo log into it
            StringBuilder builder = new StringBuilder("INSERT INTO ");
            builder.append(txcTableName);
            builder.append("(id, xid, branch_id, rollback_info, ");
            builder.append("gmt_create, gmt_modified, status, server)");
            builder.append(" VALUES(");
            builder.append("?,");
            builder.append("?,");
            builder.append("?,");
            // The empty_blob() placeholder takes no parameter, so server moves to index 4, and
            // both timestamps come from sysdate.
            builder.append("empty_blob(),");
            builder.append("sysdate,");
            builder.append("sysdate,");
            builder.append(txcLog.getStatus());
            builder.append(",?)");
            PreparedStatement ps = null;
            ResultSet rs = null;
            Blob rollbackInfo = null;
            try {
                ps = getTargetConnection().prepareStatement(builder.toString());
                ps.setLong(1, branchId);
                ps.setString(2, xid);
                ps.setLong(3, branchId);
                ps.setString(4, server);
                ps.executeUpdate();
                // Closed here before ps is reused for the select, because the finally block only
                // closes whatever ps refers to last.
                ps.close();
                // Locks the row just inserted, looked up by id (which equals branchId), so its
                // blob locator can be written.
                String qsl = "SELECT rollback_info FROM "+txcTableName+" WHERE id = "+branchId +" FOR UPDATE";
                ps = getTargetConnection().prepareStatement(qsl);
                rs = ps.executeQuery();
                if (rs.next()) {
                    rollbackInfo = rs.getBlob(1);
                }
                // setBinaryStream(long) is looked up reflectively on the driver's blob class and
                // called with position 1, so writing starts at the beginning of the blob.
                OutputStream outputStream = (OutputStream)rollbackInfo.getClass().getMethod("setBinaryStream", long.class).invoke(rollbackInfo, 1L);
                // getBytes() uses the platform default charset to turn the encoded context into
                // bytes.
                byte[] bytes = txcLog.encode().getBytes();
                outputStream.write(bytes, 0, bytes.length);
                outputStream.close();
                if (logger.isDebugEnabled()) {
                    logger.debug(txcLog.getXid());
                    logger.debug("" + txcLog.getBranchId());
                    logger.debug("size:" + txcLog.getSqlItems().size());
                    for (TxcSqlItem txcLogDetail : txcLog.getSqlItems()) {
                        logger.debug(txcLogDetail.toString());
                    }
                    logger.debug(txcLog.encode());
                }
            }catch (Exception e) {
                logger.logError(String.format("%s:%d %s", xid, branchId, txcLog.encode()), TxcErrCode.InsertTxcLogError, e);
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                }else {
                    throw new SQLException(e);
                }
            }finally {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                logger.info(String.format("[%d:%d] insertUndoLog cost %d ms",
                        BranchKeys.getTransactionId(xid), branchId, txcLog.getElapsedMillis()));
            }
        }

	}

    @Override
    @SneakyThrows
	public String queryRollbackInfo(ConnectionHolder connectionHolder, String txcSql) {
        // An empty or null query logs an error and returns null without touching the database.
        if (StringUtils.isEmpty(txcSql)) {
            logger.error("", "txc sql is null");
            return null;
        }
        Blob rollbackInfoBlob = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
		try {
            // The query runs on the holder's target connection, not this one, and only the
            // rollback_info column of the first row is read.
            ps = connectionHolder.getTargetConnection().prepareStatement(txcSql);
            rs = ps.executeQuery();

            if (rs.next()) {

                rollbackInfoBlob = rs.getBlob("rollback_info");
            }
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }else {
                throw new SQLException(e);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }

            if (ps != null) {
                ps.close();
            }
        }

        // Non-Oracle: the blob, which is null when no row matched, is handed to
        // BlobUtils.blobToString.
        if (getDbType() != TxcDbType.ORACLE) {
            return BlobUtils.blobToString(rollbackInfoBlob);
        }else {
            // Oracle: when no row matched, null is returned before the reflective read.
            if (rollbackInfoBlob == null) {
                return null;
            }
            try {
                // getBinaryStream is called by reflection on the driver's blob. Any failure here
                // is rethrown as an SQLException.
                InputStream inputStream = (InputStream)rollbackInfoBlob.getClass().getMethod("getBinaryStream").invoke(rollbackInfoBlob);
                String s = BlobUtils.streamToString(inputStream);
                inputStream.close();
                return s;
            }catch (Exception e) {
                e.printStackTrace();
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                }
                throw new SQLException(e);
            }
        }
	}

    private static final LoggerWrap logger = LoggerInit.logger;
}
