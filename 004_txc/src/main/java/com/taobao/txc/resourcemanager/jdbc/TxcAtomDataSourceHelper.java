/*
 * Holds process-wide static registries of data sources: by db name, by group key, and, per data
 * source, the servers that already have an RT_JOURNEL row in its undo log table. init registers a
 * data source in the first two, announces its db name to the RmRpcClient instance when one exists,
 * and reads server addresses from its undo log table. getServerAddrs rereads those tables for
 * every registered data source on each call. checkRtJournel consults and fills the per-data-source
 * server map that selectServerAddrs creates.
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

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class TxcAtomDataSourceHelper {

    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * the data source cache map
     */
    private static final ConcurrentHashMap<String, ITxcDataSource> cacheDataSourceMap =
            new ConcurrentHashMap<String, ITxcDataSource>();

    /**
     * Server addresses read from all registered undo log tables; entries are only ever added, and
     * getServerAddrs returns this set itself.
     */
    private static final Set<String> serverAddrSet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Per data source, a map used as a set, with key and value both the address, of servers known
     * to have an RT_JOURNEL row.
     */
    private static final Map<ITxcDataSource, Map<String, String>> rtServerJournelMap =
        new ConcurrentHashMap<ITxcDataSource, Map<String, String>>();

    /**
     * Maps a group key to the data sources registered under it; each list is read and changed only
     * while holding this map's lock.
     */
    private static ConcurrentHashMap<String, List<ITxcDataSource>> dataSourceGroupMap =
             new ConcurrentHashMap<String, List<ITxcDataSource>>();

    /**
     * get the datasource associated with a specific db name
     *
     * @param dbName
     * @return
     */
    public static ITxcDataSource getTxcDataSource(String dbName) {
        // An unknown name raises TxcException, which this method throws without declaring, instead
        // of returning null.
        ITxcDataSource datasource = null;
        if ((datasource = cacheDataSourceMap.get(dbName)) == null) {
            throw new TxcException("can not find datasource by dbName:[" + dbName + "]");
        }
        return datasource;
    }

    public static Map<String, ITxcDataSource> getCacheDataSourceMap() {
        // Returns the live map, so callers see later registrations and can change it.
        return cacheDataSourceMap;
    }

    /**
     * add db name and datasource to map
     *
     * @param ds
     * @param dbName
     */
    public void init(ITxcDataSource ds, String dbName, String groupKey) {
        // The first data source registered under a db name is the one kept. A later one with the
        // same name is not stored here, but it still joins its group and has its table read below.
        synchronized (TxcAtomDataSourceHelper.class) {
            if (!cacheDataSourceMap.containsKey(dbName)) {
                cacheDataSourceMap.put(dbName, ds);
            }
        }

        synchronized (dataSourceGroupMap) {
            // An empty or null group key leaves the data source out of every group; registering it
            // twice adds it to its group list twice.
            if (!StringUtils.isEmpty(groupKey)) {
                List<ITxcDataSource> txcDataSourceList = dataSourceGroupMap.get(groupKey);
                if (txcDataSourceList == null) {
                    dataSourceGroupMap.putIfAbsent(groupKey, new LinkedList<ITxcDataSource>());
                    txcDataSourceList = dataSourceGroupMap.get(groupKey);
                }
                txcDataSourceList.add(ds);
            }
        }

        // 向rmRpcClient注册新来的数据库dbName
        RmRpcClient rmRpcClient = RmRpcClient.getInstance();

        if (rmRpcClient != null) {
            rmRpcClient.registerNewDbKey(dbName);
        }

        selectServerAddrs(ds);
    }

    /**
     * 从数据库表txc_undo_log中获取server地址, 并为当前数据源重建已登记RT_JOURNEL的server映射.
     * @param db
     *
     */

    public static void selectServerAddrs(ITxcDataSource db) {
        // A null data source is logged and ignored.
        if (db == null) {
            logger.error(TxcErrCode.DiamondGetDbNull.errCode, "setRmRpcClient:[invalid datasource]");
            return;
        }
        try {
            JdbcTemplate template = new JdbcTemplate(db.getTargetDataSource());
            serverAddrSet.addAll(TxcLogManager.getAtServerList(template));
        } catch (Exception e) {
            // 如果获取txc_undo_log错误，则忽略错误
            logger.warn(TxcErrCode.DBUndologNotExist.errCode, "db:" + db.getDbName() + " not exist txc_undo_log." + e.getMessage());
        }
        // Separate from the first try block, so a failure reading the first server list does not
        // stop this read.
        try {
            JdbcTemplate template = new JdbcTemplate(db.getTargetDataSource());
            // A fresh map replaces this data source's previous one before the query, so entries
            // are rebuilt from the table each time; if the query fails, the data source is left
            // with an empty map.
            Map<String, String> serverMap = new ConcurrentHashMap<String, String>();
            rtServerJournelMap.put(db, serverMap);
            Set<String> list = TxcLogManager.getRtServerList(template);
            for (String server : list) {
                serverMap.put(server, server);
            }
        } catch (Exception e) {
            // 如果获取txc_undo_log错误，则忽略错误
            logger.warn(TxcErrCode.DBUndologNotExist.errCode, "db:" + db.getDbName() + " not exist txc_undo_log." + e.getMessage());
        }
        
        
    }

    /**
     * 每次获取地址列表时进行更新.
     * @return
     */
    public static Set<String> getServerAddrs() {
        // Holds the class lock while querying every registered data source, so concurrent callers
        // and init's registration step wait until it finishes.
        synchronized (TxcAtomDataSourceHelper.class) {
            // 每次获取地址列表时，跟进一次表数据内容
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
     * get dbKeys from set keySet
     * @return dbKey
     */
    public static String getDbKeysFromSet() {
        synchronized (TxcAtomDataSourceHelper.class) {
            StringBuffer buffer = new StringBuffer();
            Set<String> dbKeySet = cacheDataSourceMap.keySet();
            for (String key : dbKeySet) {
                buffer.append(key).append(',');
            }
            // Drops the trailing comma: keys a and b give "a,b," and then "a,b"; with no keys the
            // result has no characters. Order follows the map's key iteration.
            return buffer.substring(0, buffer.length() > 0 ? buffer.length() - 1 : 0);
        }

    }

    /**
     * 确保该server地址在undo_log中已有RT_JOURNEL记录, 没有则写入一条分支id为负值的记录
     *
     * @param dataSource
     * @param serverAddress
     * @throws java.sql.SQLException
     */
    public static final void checkRtJournel(ITxcDataSource dataSource, String serverAddress) throws SQLException {
        // Expects selectServerAddrs to have already put a map for this data source; once an
        // address is in that map, later calls do no database work.
        Map<String, String> serverMap = rtServerJournelMap.get(dataSource);
        if (!serverMap.containsKey(serverAddress)) {
            // The branch id is the negated NetUtil.toLong value of the address, and the xid is
            // generated from -1L.
            long address = -NetUtil.toLong(serverAddress);
            TxcRuntimeContext undoLog = new TxcRuntimeContext();
            undoLog.setBranchId(address);
            undoLog.setServer(serverAddress);
            undoLog.setStatus(LogType.RT_JOURNEL.getValue());
            RollbackInfor barrier = new RollbackInfor();
            undoLog.addInfor(barrier);
            undoLog.setXid(TxcXID.generateXID(-1L));
            ITxcConnection conn = null;
            try {
                conn = (ITxcConnection) dataSource.getConnection();
                TxcLogManager.flushUndoLog(conn, undoLog);
            } catch (SQLException e) {
                // 1062: duplicate entry, the record may already exist
                if (e.getErrorCode() == 1062) {
                    // On a duplicate-key error the row is looked up by xid and branch id. The
                    // error is rethrown only if none is found; otherwise the existing row counts
                    // as the record.
                    JdbcTemplate template = new JdbcTemplate(dataSource.getTargetDataSource());
                    List<?> rs = TxcLogManager.getServerList(template, undoLog.getXid(), undoLog.getBranchId());
                    if (rs.size() == 0) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            } finally {
                if (conn != null) {
                    conn.close();
                }
            }

            // Reached only when the write succeeded or the row was found, so a failing call leaves
            // the address unrecorded and the next call tries again.
            serverMap.put(serverAddress, serverAddress);
        }
    }

    public static final Map<ITxcDataSource, Map<String, String>> getRtServerJournelMap() {
        return rtServerJournelMap;
    }

    public static Iterator<ITxcDataSource> getOtherDsInSameGroup(ITxcDataSource txcDataSource) {
        // Copies the other members under the group lock and returns an iterator over the copy, so
        // callers iterate without holding the lock. Members are compared by identity, and a null
        // group key also yields an empty iterator.
        List<ITxcDataSource> txcDataSources = new LinkedList<ITxcDataSource>();

        synchronized (dataSourceGroupMap) {
            List<ITxcDataSource> txcDataSourceList = txcDataSource.getGroupKey() == null ? null : dataSourceGroupMap.get(txcDataSource.getGroupKey());
            if (txcDataSourceList != null) {// 分组不存在时返回空迭代器
                Iterator<ITxcDataSource> txcDataSourceIterator = txcDataSourceList.iterator();
                while (txcDataSourceIterator.hasNext()) {
                    ITxcDataSource txcDataSourceItem = txcDataSourceIterator.next();
                    if (txcDataSourceItem != txcDataSource) {
                        txcDataSources.add(txcDataSourceItem);
                    }
                }
            }
        }

        return txcDataSources.iterator();
    }
}
