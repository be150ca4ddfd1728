/*
 * Keeps process-wide static registries: data sources by database name, server addresses read from
 * their undo log tables, and journal entries per data source. Registering a data source stores it
 * first-come under its name, announces the name to the RPC client when one exists, and loads its
 * undo log info. getServerAddresses reloads that info for every registered source on each call.
 * insertRollbackLog writes one journal undo row per database name and data source, then records it
 * in the journal map so later calls skip the insert.
 */
package com.taobao.txc.jdbc;

import com.taobao.txc.branch.RpcClient;
import com.taobao.txc.branch.exec.UndoLogManager;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.XidUtil;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.core.util.BranchIdHasher;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcDataSource;
import com.taobao.txc.parser.struct.LogType;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcRuntimeContext;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.JdbcTemplate;

public class TxcDataSourceManager {
    private static final LoggerWrap logger = LoggerInit.logger;
    /**
     * Maps database names to data sources; the first registration under a name wins.
     */
    private static final Map<String, TxcDataSource> dataSources = new ConcurrentHashMap<String, TxcDataSource>();
    /**
     * Server addresses gathered from every loaded undo log table; this class only adds to it.
     */
    private static final Set<String> serverAddresses = Collections.synchronizedSet(new HashSet<String>());
    /**
     * For each data source, the journal names already present in its undo log, held as key and
     * value of a concurrent map used as a set.
     */
    private static final Map<TxcDataSource, Map<String, String>> dbUndoLogs = new ConcurrentHashMap<TxcDataSource, Map<String, String>>();

    public static TxcDataSource getDataSource(String dbName) {
        TxcDataSource ds = null;
        // A missing name raises TxcException rather than returning null.
        if ((ds = dataSources.get(dbName)) == null)
            throw new TxcException("can not find datasource by dbName:[" + dbName + "]");
        return ds;
    }

    public void registerDataSource(TxcDataSource dataSource, String dbName) {
        // The check and put run under the class lock shared with getServerAddresses and
        // getDbNames. A second data source under an existing name is not stored, though the name
        // is still registered and that source's undo log info still loaded.
        synchronized (TxcDataSourceManager.class) {
            if (!dataSources.containsKey(dbName))
                dataSources.put(dbName, dataSource);
        }
        RpcClient rpcClient = RpcClient.getInstance();
        // Resource registration is skipped when no RpcClient instance exists.
        if (rpcClient != null)
            rpcClient.registerResource(dbName);
        loadUndoLogInfo(dataSource);
    }

    public static void loadUndoLogInfo(TxcDataSource dataSource) {
        if (dataSource == null) {
            logger.error(TxcErrCode.DiamondGetDbNull.errCode, "setRmRpcClient:[invalid datasource]");
            return;
        }
        try {
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource.getTargetDataSource());
            // A failure here, such as a database without the undo log table, is logged as a
            // warning and does not stop the journal step below.
            serverAddresses.addAll(UndoLogManager.listServers(jdbcTemplate));
        } catch (Exception e) {
            logger.warn(TxcErrCode.DBUndologNotExist.errCode, "db:" + dataSource.getJdbcUrl() + " not exist txc_undo_log." + e.getMessage());
        }
        try {
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource.getTargetDataSource());
            Map<String, String> journalSet = new ConcurrentHashMap<String, String>();
            // A fresh map replaces any earlier one before listing, so an entry exists even when
            // the query fails, and each reload rebuilds the journal set from the table.
            dbUndoLogs.put(dataSource, journalSet);
            for(String journalServer : UndoLogManager.listJournalServers(jdbcTemplate)) {
                journalSet.put(journalServer, journalServer);
            }
        } catch (Exception e) {
            logger.warn(TxcErrCode.DBUndologNotExist.errCode, "db:" + dataSource.getJdbcUrl() + " not exist txc_undo_log." + e.getMessage());
        }
    }

    public static Set<String> getServerAddresses() {
        synchronized (TxcDataSourceManager.class) {
            // Every call re-reads the undo log tables of all registered data sources. The returned
            // set is the live shared set, not a copy.
            for (String dbName : dataSources.keySet())
                loadUndoLogInfo(dataSources.get(dbName));
            if (logger.isDebugEnabled())
                logger.debug("server address:" + serverAddresses);
            return serverAddresses;
        }
    }

    public static String getDbNames() {
        synchronized (TxcDataSourceManager.class) {
            StringBuffer sb = new StringBuffer();
            for (String dbName : dataSources.keySet())
                sb.append(dbName).append(',');
            // Drops the trailing comma: names a and b build "a,b," of length 4, cut to "a,b". With
            // no names the length is 0 and the result is empty; order follows the map's iteration.
            return sb.substring(0, sb.length() > 0 ? sb.length() - 1 : 0);
        }
    }

    @SneakyThrows
    public static final void insertRollbackLog(TxcDataSource dataSource, String dbName) {
        Map<String, String> journalSet = dbUndoLogs.get(dataSource);
        if (!journalSet.containsKey(dbName)) {
            // The journal context uses the negated hash of dbName as branch id, dbName as server,
            // the journal status code, one empty rollback record and an xid generated from -1.
            long branchId = -BranchIdHasher.hash(dbName);
            TxcRuntimeContext runtimeContext = new TxcRuntimeContext();
            runtimeContext.setBranchId(branchId);
            runtimeContext.setServer(dbName);
            runtimeContext.setStatus(LogType.RT_JOURNEL.getCode());
            runtimeContext.addRollbackInfo(new RollbackInfor());
            runtimeContext.recordSqlChange(XidUtil.generateXid(-1L));
            ITxcConnection connection = null;
            try {
                // The connection is cast to ITxcConnection for the undo writer and closed in
                // finally whether or not the insert succeeds.
                connection = (ITxcConnection) dataSource.getConnection();
                UndoLogManager.insertUndoLog(connection, runtimeContext);
            } catch (SQLException e) {
                // a duplicate key is tolerated only when the journal row is already present
                if (e.getErrorCode() == 1062) {
                    // On a duplicate key the table is queried by this context's xid and branch id.
                    // Only when no row matches is the exception rethrown; otherwise the existing
                    // row counts as written.
                    if (UndoLogManager.queryServersByXid(new JdbcTemplate(dataSource.getTargetDataSource()),
                            runtimeContext.getXid(), runtimeContext.getBranchId()).size() == 0) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            } finally {
                if (connection != null)
                    connection.close();
            }
            // The name is recorded only after the row was inserted or found, so a failed insert is
            // retried on the next call.
            journalSet.put(dbName, dbName);
        }
    }

    public static final Map<TxcDataSource, Map<String, String>> getDbUndoLogs() {
        // Returns the live map, so callers see and can change the registry directly.
        return dbUndoLogs;
    }
}
