/*
 * Keeps process-wide registries of ITxcDataSource instances, kept by db name and by group key,
 * plus a per-data-source record of server addresses already journaled. init registers a data
 * source under its name, where the first registration wins, and under its group. It then announces
 * the db key to RmRpcClient when an instance exists and gathers server addresses from that
 * database's undo log into a shared set. getServerAddrs re-reads those addresses for every cached
 * data source. checkRtJournel writes one RT_JOURNEL undo-log record per data source and server
 * address and remembers each success.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.NetUtil;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.LogType;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.executor.TxcLogManager;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class TxcAtomDataSourceHelper {

    private static final LoggerWrap logger = LoggerInit.logger;

    public static Map<String, ITxcDataSource> getCacheDataSourceMap() {
		return cacheDataSourceMap;
	}

	/**
	 * Keyed by db name; getTxcDataSource throws TxcException for a name that is not present.
	 */
	private static final ConcurrentHashMap<String, ITxcDataSource> cacheDataSourceMap =
            new ConcurrentHashMap<>();
    /**
     * Only grows here: selectServerAddrs adds to it and nothing removes entries, and
     * getServerAddrs hands out this live set rather than a copy.
     */
    private static final Set<String> serverAddrSet = Collections.synchronizedSet(new HashSet<>());
    /**
     * For each data source, the server addresses whose journal record is known to exist;
     * checkRtJournel expects an inner map to be present already for the data source it is given.
     */
    private static final Map<ITxcDataSource, Map<String, String>> rtServerJournelMap = new ConcurrentHashMap<>();
    /**
     * Group key to member data sources; the LinkedList values are read and changed only inside
     * synchronized(dataSourceGroupMap).
     */
    private static ConcurrentHashMap<String, List<ITxcDataSource>> dataSourceGroupMap = new ConcurrentHashMap<>();
    /**
     * Drops the name entry, then removes db from its group list when a non-empty group key is
     * given; a null db leaves the group unchanged.
     */
    public void removeDataSource(String dbName, String groupKey, ITxcDataSource db) {
        cacheDataSourceMap.remove(dbName);
        if (!StringUtils.isEmpty(groupKey)) {
            synchronized (dataSourceGroupMap) {
                List<ITxcDataSource> dbList = dataSourceGroupMap.get(groupKey);
                if (dbList != null && db != null)
                    dbList.remove(db);
            }

        }
    }
    public static ITxcDataSource getTxcDataSource(String dbName) {
        ITxcDataSource datasource = null;

        if ((datasource = cacheDataSourceMap.get(dbName)) == null) {
            throw new TxcException("can not find datasource by dbName:[" + dbName + "]");
        }

        return datasource;
    }

    public void init(ITxcDataSource ds, String dbName, String groupKey) {

        // The name registration and the group registration below take different locks, so each is
        // atomic on its own but not together with the other.
        synchronized (TxcAtomDataSourceHelper.class) {
            if (!cacheDataSourceMap.containsKey(dbName)) {
                cacheDataSourceMap.put(dbName, ds);
            }
        }
        synchronized(dataSourceGroupMap) {
            if (!StringUtils.isEmpty(groupKey)) {
                List<ITxcDataSource> txcDataSourceList = dataSourceGroupMap.get(groupKey);
                if (txcDataSourceList == null) {
                    // putIfAbsent plus a re-read keeps any list that is already mapped instead of
                    // replacing it.
                    dataSourceGroupMap.putIfAbsent(groupKey, new LinkedList<>());
                    txcDataSourceList = dataSourceGroupMap.get(groupKey);
                }
                txcDataSourceList.add(ds);
            }
        }
        RmRpcClient rmRpcClient = RmRpcClient.getInstance();
        if (rmRpcClient != null) {
            rmRpcClient.registerNewDbKey(dbName);
        }
        selectServerAddrs(ds);
    }

    /**
     * Any failure while reading the addresses, such as a missing undo log table, is logged as a
     * warning and swallowed, so init does not fail on it.
     */
    public static void selectServerAddrs(ITxcDataSource db) {
        if (db == null) {
            logger.error(TxcErrCode.DiamondGetDbNull.errCode, "setRmRpcClient:[invalid datasource]");
            return;
        }
        try {
            DataSource targetDataSource = db.getTargetDataSource();
            if (targetDataSource ==null)
                return;
            JdbcTemplate template = new JdbcTemplate(targetDataSource);
            serverAddrSet.addAll(TxcLogManager.getAtServerList(template));
        }catch (Exception e) {
            logger.warn(TxcErrCode.DBUndologNotExist.errCode, "db:" + db.getDbName() + " not exist txc_undo_log." + e.getMessage());
        }
    }
    public static Set<String> getServerAddrs() {
        synchronized (TxcAtomDataSourceHelper.class) {
            for (String key : cacheDataSourceMap.keySet()) {
                selectServerAddrs(cacheDataSourceMap.get(key));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("server address:" + serverAddrSet);
            }
            return serverAddrSet;
        }

    }

    /**
     * Joins the cached names with commas and cuts the trailing one; e.g. names a and b give "a,b"
     * in map order, and an empty cache gives "".
     */
    public static String getDbKeysFromSet() {
        synchronized (TxcAtomDataSourceHelper.class) {
            StringBuffer buffer = new StringBuffer();
            Set<String> dbKeySet = cacheDataSourceMap.keySet();
            for (String key : dbKeySet) {
                buffer.append(key).append(',');
            }
            return buffer.substring(0, buffer.length() > 0? buffer.length() - 1: 0);
        }
    }

    //每个db都有一份事务状态日志.
    public static final void checkRtJournel(ITxcDataSource dataSource, String serverAddress) throws SQLException {
        Map<String, String> serverMap = rtServerJournelMap.get(dataSource);
        if(!serverMap.containsKey(serverAddress)) {
            // The negated numeric form of the address from NetUtil.toLong becomes the journal
            // record's branch id.
            long address = -NetUtil.toLong(serverAddress);

            TxcRuntimeContext undoLog = new TxcRuntimeContext();
            undoLog.setBranchId(address);
            undoLog.setServer(serverAddress);
            undoLog.setStatus(LogType.RT_JOURNEL.getValue());
            undoLog.addInfor(new RollbackInfor());
            undoLog.setXid(TxcXID.generateXID(-1L));

            ITxcConnection conn = null;
            try {
	            conn = (ITxcConnection) dataSource.getConnection();
	            TxcLogManager.flushUndoLog(conn, undoLog);
            } catch (SQLException e) {
            	// 1062: duplicate entry, the journal row may already exist
            	if(e.getErrorCode() != 1062)
            		throw e;
            	JdbcTemplate template = new JdbcTemplate(dataSource.getTargetDataSource());
                // A duplicate-key failure is accepted only if a lookup by the record's xid and
                // branch id returns a row; otherwise the original exception propagates.
                List<?> rs = TxcLogManager.getServerList(template, undoLog.getXid(), undoLog.getBranchId());
                if(rs.size() == 0)
                	throw e;
            }finally {
            	if(conn != null)
            		conn.close();
            }
            
            // Reached only after a write or a confirmed existing row, so a failed attempt is
            // retried on the next call.
            serverMap.put(serverAddress, serverAddress);
        }
    }

    public static final Map<ITxcDataSource, Map<String, String>> getRtServerJournelMap() {
        return rtServerJournelMap;
    }

    /**
     * Returns an iterator over a copy taken under the lock, so callers iterate without holding it.
     * The given data source is left out by identity, and a null group key yields an empty
     * iterator.
     */
    public static Iterator<ITxcDataSource> getOtherDsInSameGroup(ITxcDataSource txcDataSource) {
        List<ITxcDataSource> txcDataSources = new LinkedList<ITxcDataSource>();
        synchronized (dataSourceGroupMap) {
            List<ITxcDataSource> txcDataSourceList = txcDataSource.getGroupKey() == null ? null : dataSourceGroupMap.get(txcDataSource.getGroupKey());
            if (txcDataSourceList != null) {
                Iterator<ITxcDataSource> txcDataSourceIterator = txcDataSourceList.iterator();
                while(txcDataSourceIterator.hasNext()) {
                    ITxcDataSource txcDataSourceItem = txcDataSourceIterator.next();
                    if (txcDataSourceItem != txcDataSource)
                        txcDataSources.add(txcDataSourceItem);
                }
            }
        }
        return txcDataSources.iterator();
    }
}
