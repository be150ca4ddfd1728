/*
 * Seata AT data-source manager, loaded through Seata's LoadLevel extension mechanism under the
 * name aliyunRM_AT, that hands branch registration and status reports to the TXC resource manager.
 * Every resource id is turned into a db key by appending the TXC application id. registerResource
 * stores proxies under that key, branchRegister registers a branch under it and remembers the
 * branch id to db key mapping, and branchReport looks the key up again to report. Both branch
 * calls refuse to run unless the xid passed in matches the one bound in Seata's RootContext.
 */
package com.taobao.txc.seata;

import com.taobao.txc.client.TxcClientContext;
import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.TxcResourceManagerImpl;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;

import io.seata.common.loader.LoadLevel;
import io.seata.core.context.RootContext;
import io.seata.core.exception.TransactionException;
import io.seata.core.model.BranchStatus;
import io.seata.core.model.BranchType;
import io.seata.core.model.Resource;
import io.seata.rm.datasource.DataSourceManager;
import io.seata.rm.datasource.DataSourceProxy;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The type Resource manager base aliyun adaptor.
 */
@LoadLevel(name = "aliyunRM_AT", order = 100)
public class ResourceManagerATAliyunAdaptor extends DataSourceManager {

    /**
     * Shared by every instance and handed to the helper's init; DataSourcePlaceHolder describes
     * what it supports.
     */
    private final static ITxcDataSource TXC_DATA_SOURCE_PLACE_HOLDER = new DataSourcePlaceHolder();
    private final static TxcAtomDataSourceHelper TXC_DATA_SOURCE_CACHE_HOLDER = new TxcAtomDataSourceHelper();

    /**
     * Filled by branchRegister and read by branchReport. HashMap is not thread-safe, so every
     * access is inside a synchronized block on the map itself.
     */
    private HashMap<Long, String> branchToResourceIdMap = new HashMap<>();

    /**
     * Registers the resource under its application-scoped db key with the TXC client and the managed resources.
     *
     * @param resource the Resource will be managed
     */
    @Override
    public void registerResource(Resource resource) {
        // The cast on the next line throws ClassCastException for any resource that is not a
        // DataSourceProxy, before anything is registered.
        String dbKey = prepareDbKey(resource.getResourceId());
        DataSourceProxy dataSourceProxy = (DataSourceProxy) resource;
        RmRpcClient rmRpcClient = RmRpcClient.getInstance();
        // When no RM RPC client instance exists, the key is only initialized in the helper and put
        // into the managed resources.
        if (rmRpcClient != null) {
            rmRpcClient.registerNewDbKey(dbKey);
        }
        TXC_DATA_SOURCE_CACHE_HOLDER.init(TXC_DATA_SOURCE_PLACE_HOLDER, dbKey, resource.getResourceGroupId());
        // Keyed by the application-scoped db key, not the raw resource id, so lookups must also go
        // through prepareDbKey.
        getManagedResources().put(dbKey, dataSourceProxy);
    }

    /**
     * Resource id "orders" with application id "demo" gives "orders?applicationId=demo". With no
     * application id set in TxcClientContext, the resource id is returned unchanged.
     */
    private String prepareDbKey(String resourceId) {
        String dbKey = resourceId;

        // Make sure RM in point with AP.
        String applicationId = TxcClientContext.getApplicationId();
        if (applicationId != null) {
            dbKey = dbKey + "?applicationId=" + applicationId;
        }

        return dbKey;
    }

    @Override
    public Long branchRegister(BranchType branchType, String resourceId, String clientId, String xid, String
        applicationData, String lockKeys) throws TransactionException {
        TxcResourceManagerImpl txcResourceManager = TxcResourceManagerImpl.getTxcResourceManager();

        // Here reuse CONTEXT XID check support
        String xidInCurrentContext = RootContext.getXID();
        // A null or different context xid fails before any TXC call, so a branch can only be
        // registered for the transaction bound to the current thread.
        if (xidInCurrentContext == null || !xidInCurrentContext.equals(xid)) {
            throw new TransactionException("Can NOT register branch on [" + xid + "] while [" + xidInCurrentContext
                + "] bind in context");
        } else {
            // Wrap TXC context.
            if (TxcContext.getCurrentXid() == null || !TxcContext.getCurrentXid().equals(xid)) {
                // Binds the Seata xid into TxcContext only when TXC holds no xid or a different
                // one, so an existing matching binding is left in place.
                TxcContext.bind(xidInCurrentContext, null);
            }
            try {
                String dbKey = prepareDbKey(resourceId);
                // Registers in COMMIT_IN_PHASE1 mode with the caller's lock keys; the returned id
                // becomes the Seata branch id.
                long branchId =
                    txcResourceManager.register(dbKey, lockKeys, CommitMode.COMMIT_IN_PHASE1);
                // Build Mapping between dbKey & branchId.
                synchronized (branchToResourceIdMap) {
                    // Kept so that branchReport, which receives only the branch id, can pass the
                    // db key that TXC needs in AT mode.
                    branchToResourceIdMap.put(branchId, dbKey);
                }
                return branchId;
            } catch (Throwable txce) {
                // Any Throwable, errors included, is wrapped, so callers only ever see
                // TransactionException.
                throw new TransactionException("Failed register branch on [" + xid + "]", txce);
            }
        }

    }

    @Override
    public void branchReport(BranchType branchType, String xid, long branchId, BranchStatus status, String
        applicationData) throws TransactionException {
        TxcResourceManagerImpl txcResourceManager = TxcResourceManagerImpl.getTxcResourceManager();

        // Here reuse CONTEXT XID check support
        String xidInCurrentContext = RootContext.getXID();
        if (xidInCurrentContext == null || !xidInCurrentContext.equals(xid)) {
            throw new TransactionException("Can NOT report status on [" + xid + "] while [" + xidInCurrentContext
                + "] bind in context");
        } else {
            try {
                //dbKey is needed at AT mode when report status.
                String dbKey;
                synchronized (branchToResourceIdMap) {
                    // Yields null when this manager did not register the branch; reportStatus then
                    // gets a null db key.
                    dbKey = branchToResourceIdMap.get(branchId);
                }
                // Only PhaseOne_Done counts as success; every other status is reported as failure.
                txcResourceManager.reportStatus(branchId, status == BranchStatus.PhaseOne_Done, dbKey, applicationData);
            } catch (Throwable txce) {
                throw new TransactionException("Failed report status on [" + branchId + "/" + xid + "]", txce);
            }
        }

    }

    /**
     * getTargetDataSource returns null and every other method throws
     * UnsupportedOperationException, so it satisfies ITxcDataSource for the helper's init without
     * handing out connections.
     */
    private static class DataSourcePlaceHolder implements ITxcDataSource {

        @Override
        public DataSource getTargetDataSource() throws SQLException {
            return null;
        }

        @Override
        public String getDbName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAppName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getSchemaName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getGroupKey() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Connection getConnection() throws SQLException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Connection getConnection(String username, String password) throws SQLException {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            throw new UnsupportedOperationException();
        }

        @Override
        public PrintWriter getLogWriter() throws SQLException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setLogWriter(PrintWriter out) throws SQLException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setLoginTimeout(int seconds) throws SQLException {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getLoginTimeout() throws SQLException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new UnsupportedOperationException();
        }
    }
}
