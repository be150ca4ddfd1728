/*
 * Keeps process-wide static registries: data sources by name and by group, server addresses read
 * from each data source's undo log table, and per-data-source sets of xids already journaled.
 * registerDataSource stores a data source under its name, where the first registration of a name
 * wins. It also appends the source to its group list, tells MessageMergeManager about the name
 * when a manager exists, and loads the source's server addresses. recordRtJournal writes one RT
 * journal row per xid and data source through UndoLogManager and remembers the xid, treating a
 * duplicate-key error as already written when servers can be found for it. getOtherDataSources
 * lets a data source find its group peers.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.HostAddress;
import com.taobao.txc.common.KeyUtil;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.struct.TableMetaEntry;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.LogType;
import com.taobao.txc.resourcemanager.MessageMergeManager;
import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.TxcDataSource;
import com.taobao.txc.resourcemanager.executor.UndoLogManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * register all datasource that need to be managed
 */
public class DataSourceRegistry {

    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Keyed by dbName; later registrations under a name already present are ignored.
     */
    private final static ConcurrentHashMap<String, TxcDataSource> dataSources = new ConcurrentHashMap<String, TxcDataSource>();
    /**
     * This class only adds to the set; addresses from every load accumulate and are never removed
     * here.
     */
    private final static Set<String> serverAddresses = Collections.synchronizedSet(new HashSet<String>());
    /**
     * No outer entries are created in this class; recordRtJournal reads the inner map for a data
     * source and adds xids to it.
     */
    private final static Map<TxcDataSource, Map<String, String>> flushedKeys = new ConcurrentHashMap<TxcDataSource, Map<String, String>>();
    /**
     * A data source registered twice in one group appears twice in its list; reads and writes
     * synchronize on this map.
     */
    private static ConcurrentHashMap<String, List<TxcDataSource>> dataSourcesByGroup = new ConcurrentHashMap<String, List<TxcDataSource>>();
    /**
     * Returns the live map, not a copy.
     */
    public static Map<String, TxcDataSource> getDataSources() {
        return dataSources;
    }

    /**
     * lookup local jdbc datasource by name
     */
    public static TxcDataSource getDataSource(String dbName){
        TxcDataSource rs = null;
        // A missing name throws TxcException rather than returning null.
        if((rs=dataSources.get(dbName)) == null) {
            throw new TxcException("can not find datasource by dbName:["+dbName+"]");
        }
        return rs;
    }

    /**
     * register a local jdbc datasource
     */
    public void registerDataSource(TxcDataSource ds, String dbName, String group) {
        // The check and put run under the class lock, which getServerAddresses and
        // getDataSourceNames also take.
        synchronized(DataSourceRegistry.class) {
            if(!dataSources.containsKey(dbName)) {
                dataSources.put(dbName, ds);
            }
        }
        synchronized(dataSourcesByGroup) {
            // A null or empty group puts the data source in no group.
            if(! StringUtils.isEmpty(group)){
                List<TxcDataSource> list = dataSourcesByGroup.get(group);
                if(list == null)
                {
                	dataSourcesByGroup.putIfAbsent(group,new LinkedList<TxcDataSource>());
                    list = dataSourcesByGroup.get(group);
                }
                // The lists are LinkedLists, which are not thread-safe; adds and reads happen only
                // under the dataSourcesByGroup lock.
                list.add(ds);
            }
        }
        MessageMergeManager manager = MessageMergeManager.getInstance();
        // When no manager exists yet, registering the name with it is skipped.
        if(manager != null) {
            manager.registerDbName(dbName);
        }
        loadServerAddresses(ds);
    }
    
    public static void loadServerAddresses(TxcDataSource ds) {
    	if(ds == null){
    		logger.error(TxcErrCode.DiamondGetDbNull.errCode, "setRmRpcClient:[invalid datasource]");
    		return;
    	}
    	try {
    		// Queries through the raw data source; any failure is only logged as a warning and
    		// leaves the set unchanged.
    		JdbcTemplate jdbcTemplate = new JdbcTemplate(ds.getRawDataSource());
			serverAddresses.addAll(UndoLogManager.queryServers(jdbcTemplate));
		} catch (Exception e) {
			logger.warn(TxcErrCode.DBUndologNotExist.errCode, "db:" + ds.getDbKey() + " not exist txc_undo_log." + e.getMessage());
		}
    }

    public static Set<String> getServerAddresses(){

		synchronized (DataSourceRegistry.class) {
            // Reloads addresses from every registered data source on each call and returns the
            // shared set itself, which still holds earlier addresses.
            Set<String> dbNames = dataSources.keySet();
            for(String dbName : dbNames){
            	loadServerAddresses(dataSources.get(dbName));
            }
            if(DataSourceRegistry.logger.isDebugEnabled2()) {
                DataSourceRegistry.logger.debug("server address:"+serverAddresses);
            }
            return serverAddresses;
        }
    }

    public static String getDataSourceNames(){
        synchronized (DataSourceRegistry.class) {

            StringBuffer temp = new StringBuffer();
            for(String s : dataSources.keySet()){
                temp.append(s).append(',');
            }
            // Drops the trailing comma; for example, two names give "a,b" in key-set order, and
            // with no names the length is 0 and an empty string is returned.
            return temp.substring(0, temp.length()>0 ?temp.length()-1:0);
        }
    }

    /**
     * writes an RT journal record for the xid into the undo log table of the
     * datasource, once per xid
     */
    @SneakyThrows
    public static final void recordRtJournal(TxcDataSource ds, String xid) {
        // Looked up per data source; the xid is used as both key and value.
        Map<String, String> hasFlushedKeysForThisDs = flushedKeys.get(ds);
        if(!hasFlushedKeysForThisDs.containsKey(xid)) {
            // The branch id is the negation of the id HostAddress.parseId takes from the xid; for
            // example, a parsed id of 42 gives branch id -42.
            long id = -HostAddress.parseId(xid);
            TxcRuntimeContext context = new TxcRuntimeContext();
            context.setBranchId(id);
            context.setXid(xid);
            context.setLogType(LogType.RT_JOURNEL.getValue());
            context.setTableMeta(new TableMetaEntry());
            // Uses the timestamp key for -1 together with an empty TableMetaEntry.
            context.setTimestampKey(KeyUtil.timestampKey(-1L));
            TxcConnection conn = null;
            try{
                // insertUndoLog takes a TxcConnection, so the connection from ds is cast to that
                // type.
                conn = (TxcConnection)ds.getConnection();
                UndoLogManager.insertUndoLog(conn, context);
            }catch (SQLException e) {
                // Per the comment below, error code 1062 is treated as a duplicate key; any other
                // SQL error is rethrown.
                if(e.getErrorCode() != 1062) {
                    throw e;
                }
                //duplicate key
                //如果能查到server列表，说明已经落盘了
                JdbcTemplate t = new JdbcTemplate(ds.getRawDataSource());
                // An empty result rethrows the duplicate-key error, so the xid is not marked as
                // flushed.
                if(UndoLogManager.queryServersByXid(t, context.getXid(), context.getBranchId()).size()==0) {
                    throw e;
                }
            }finally {
                 // The connection is closed on every path, including rethrows.
                 if(conn != null){
                	 conn.close();
                 }
            }
            // Reached only after a successful insert or a confirmed duplicate, so later calls for
            // this xid skip the database.
            hasFlushedKeysForThisDs.put(xid, xid);
        }
    }

    public static final Map<TxcDataSource, Map<String, String>> getFlushedKeys() {
        return flushedKeys;
    }

    /**
     * get the other datasources registered in the same group as this ds
     */
    public static Iterator<TxcDataSource> getOtherDataSources(TxcDataSource self) {
        List<TxcDataSource> rs = new LinkedList<TxcDataSource>();
        synchronized(dataSourcesByGroup) {
            List<TxcDataSource> sameGroup = null;
            // Uses the first group whose list contains self; a data source in no group yields an
            // empty iterator.
            for(List<TxcDataSource> list : dataSourcesByGroup.values()) {
                if(list.contains(self)) {
                    sameGroup = list;
                    break;
                }
            }
            if(sameGroup != null) {
                for(TxcDataSource ds : sameGroup) {
                    // Identity comparison, so every occurrence of self is skipped.
                    if(ds != self) {
                        rs.add(ds);
                    }
                }
            }
        }
        // Iterates a fresh list filled under the lock, so callers can use it without holding that
        // lock.
        return rs.iterator();
    }
}
