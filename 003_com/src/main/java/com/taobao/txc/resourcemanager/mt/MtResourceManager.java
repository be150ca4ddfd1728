/*
 * Resource manager for MT (TCC) branches, looked up under "mt". registerMtBranches scans the
 * supplied services for MtBranch methods and stores each branch's commit and rollback methods in a
 * handler map. It then gives the comma-joined branch names to the RPC client as its service key
 * and starts a periodic MtServerRefreshTask. Commit and rollback calls are dispatched to those
 * handlers by branch name. reportUdata passes user data either into the local context or to a
 * server over RPC.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.client.support.TxcEnv;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TrxLockPolicy;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcIdUtils;
import com.taobao.txc.common.config.DiamondConfig;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.message.UdataRequest;
import com.taobao.txc.common.message.UdataResponse;
import com.taobao.txc.resourcemanager.AbstractRpcClient;
import com.taobao.txc.resourcemanager.ResourceManagerRegistry;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ClassUtils;

/**
 * MT(TCC) 模式的资源管理器，登记带 MtBranch 注解的分支及其提交、回滚方法
 * 
 */
public class MtResourceManager extends ResourceManagerRegistry {
    private static final LoggerWrap   logger = LoggerInit.logger;
    /**
     * Counts constructions across the process; the constructor refuses every construction after
     * the first.
     */
    private static AtomicInteger instanceCount = new AtomicInteger(0);

    private final Map<String, MtBranchHandler> branches = new HashMap<String, MtBranchHandler>();

    /**
     * Maps a class name to its service object. setServices must be called before
     * registerMtBranches reads it.
     */
    private Map<String, Object> services = new HashMap<String, Object>();

    /**
     * Set only after a complete successful registration, so later calls return at once.
     */
    boolean registered = false;

    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Refresh period in seconds; the first refresh runs 60 seconds after registration.
     */
    private static int refreshIntervalSeconds = 3600;

    public MtResourceManager() {
        if (instanceCount.getAndAdd(1) != 0) {
            throw new RuntimeException("Define MtResourceManager repeatedlly!");
        }
    }

    public static MtResourceManager getTxcResourceManager() {
        return (MtResourceManager) ResourceManagerRegistry.getResourceManager("mt");
    }

    final Integer getConfiguredPort() {
        String connectionKey = TxcEnv.getConnectionKey();
        final Integer port = DiamondConfig.getInstance().getPort(
                connectionKey);
        return port;
    }

    public void registerMtBranches() {
        if (registered) {
            return;
        }
        try {
            StringBuilder keys = new StringBuilder();
            for (String className : services.keySet()) {
                Object service = services.get(className);
                // getMethods covers public methods, including inherited ones. The commit and
                // rollback methods are looked up on the service's runtime class with parameters
                // (String, long, String), and a missing one throws NoSuchMethodException, which is
                // wrapped below.
                for (Method method : ClassUtils.getClass(className).getMethods()) {
                    if (method.isAnnotationPresent(MtBranch.class)) {
                        MtBranch branch = method.getAnnotation(MtBranch.class);
                        // Branch names are joined with commas; for example, branches a and b give
                        // "a,b".
                        if(keys.length() !=0)
                            keys.append(",");
                        keys.append(branch.name());
                        // A duplicate name from any service stops registration with a
                        // TxcException.
                        if (branches.containsKey(branch.name())) {
                            throw new TxcException("mt branch name " + branch.name()
                                    + " conflicts.");
                        }
                        Method commitMethod = service.getClass().getMethod(
                                branch.commitMethod(),
                                String.class, long.class, String.class);
                        Method rollbackMethod = service.getClass().getMethod(
                                branch.rollbackMethod(),
                                String.class, long.class, String.class);

                        MtBranchHandler handler = new MtBranchHandler();
                        handler.rollbackMethod = rollbackMethod;
                        handler.commitMethod = commitMethod;
                        handler.target = service;

                        branches.put(branch.name(), handler);
                    }
                }
            }

            AbstractRpcClient client = (AbstractRpcClient)getRpcClient();
            // Without an attached client, this creates the MtRmRpcClient singleton with 32 to 200
            // threads, a 500-second keep-alive, a 20000-task queue and caller-runs when the queue
            // is full.
            if(client==null)
                client = MtRmRpcClient.getInstance(new ThreadPoolExecutor(32 , 200, 500,
                        TimeUnit.SECONDS, new LinkedBlockingQueue<java.lang.Runnable> ( 20000),
                        new ThreadPoolExecutor.CallerRunsPolicy()));
            client.setServiceKey(keys.toString());
            logger.info("register servicekey["+keys.toString()+"] of mt to MtRmRpcClient");

            registered = true;

            scheduler.scheduleAtFixedRate(new MtServerRefreshTask(this) ,
                    60, refreshIntervalSeconds, TimeUnit.SECONDS);

        } catch (Exception e) {
            throw new TxcException(e);
        }
    }

    public boolean hasBranch(String branchName) {
        return branches.containsKey(branchName);
    }

    @Override
    public void commitBranch(String xid, long branchId, String branchName, String udata, byte commitMode,  String lang) {
        // branchName must already be registered (see hasBranch). The commit mode and lang are not
        // used.
        branches.get(branchName).commit(xid, branchId, udata);
    }

    @Override
    public void rollbackBranchDefault(String xid, long branchId, String branchName, String udata, byte commitMode) {
        // The default rollback keeps the transaction lock by passing NOT_DELETE_TRX_LOCK, but
        // rollbackBranch ignores both the commit mode and the policy.
        rollbackBranch(xid, branchId, branchName, udata, commitMode, TrxLockPolicy.NOT_DELETE_TRX_LOCK.getPolicy());
    }

    @Override
    public void rollbackBranch(String xid, long branchId, String branchName, String udata, byte commitMode, int policy) {
        branches.get(branchName).rollback(xid, branchId, udata);
    }

    public void setServices(Map<String, Object> services) {
        this.services = services;
    }

    /**
     * 上报 TCC 分支的用户数据：本地调用时直接写入事务上下文，否则通过 RPC 发送给服务端
     */
    public void reportUdata(String lockRequesterNode, long branchId, String resourceId,
                            String xid, boolean isLocal) {
        if (isLocal) {
            // 当前是本机的更新方式
            TxcContext.setUdata(xid);
            return;
        }

        UdataRequest request = new UdataRequest();
        request.setBranchId(branchId);
        request.setResourceId(resourceId);
        // Both the transaction id and the server address are parsed from lockRequesterNode, and
        // the call waits up to 30000 ms.
        request.setTransactionId(TxcIdUtils.parseTransactionId(lockRequesterNode));
        request.setXid(xid);
        try {
            logger.info("send report udata message:" + request);
            UdataResponse response = (UdataResponse)getRpcClient().sendSyncRequest(
                    TxcIdUtils.parseServerAddress(lockRequesterNode), request, 30000l);

            if (response.getResult() == ResultCode.OK.getCode()) {
                return;
            } else {
                // This TxcException is caught below and wrapped again, so callers see the result
                // code in the cause.
                throw new TxcException(response.getResult(), response.getMsg());
            }
        } catch (Throwable e) {
            throw new TxcException(e);
        }
    }

    @Override
    public void queryReadLocks(String resourceId, long transactionId, String xid) {
        throw new TxcException("MtResourceManager unsupport queryReadLocks");
    }

}
