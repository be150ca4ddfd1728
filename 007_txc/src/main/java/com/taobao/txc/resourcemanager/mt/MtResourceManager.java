/*
 * Turns the methods of configured service beans that carry @MtBranch into transaction branches and
 * runs their commit or rollback methods when asked. init reads the annotated interface methods,
 * finds the matching commit and rollback methods on each bean by reflection, stores them under an
 * env-prefixed resource key, and registers the comma-joined keys with the RPC client. branchCommit
 * and branchRollback look up that key and call the stored method. setEnv and setMtServices must
 * run before init, because the keys and the service map are read only there.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TrxLockMode;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ReportUdataMessage;
import com.taobao.txc.common.message.ReportUdataResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.TxcBaseResourceManagerImpl;
import com.taobao.txc.resourcemanager.mt.service.MtServiceTask;
import com.taobao.txc.resourcemanager.mt.service.MtServiceTaskImpl;
import com.taobao.txc.rpc.impl.RpcClient;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ClassUtils;

public class MtResourceManager extends TxcBaseResourceManagerImpl {
    private final static LoggerWrap logger = LoggerInit.logger;
    /**
     * Counts constructions across the whole process and is never decremented.
     */
    private static AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Filled only by init, keyed by resource key, and read by isMtBranch, branchCommit and
     * branchRollback.
     */
    private final Map<String, MtBranchMethodHolder> branches = new HashMap<String, MtBranchMethodHolder>();
    private Map<String, Object> mtServices = new HashMap<String, Object>();   // 包含@MtBranch注解的bean
    boolean isInitialed = false;

    // env为dev/pre等可以区分不同环境的值，null时表示不使用环境标志
    private String env;
    public void setEnv(String env) {
        this.env = env;
    }

    /**
     * With env "dev" and branch "pay" this gives "dev.pay"; with env null it gives "pay".
     */
    String getResourceKey(String branchName) {
        if (env == null) {
            return branchName;
        } else {
            return env + "." + branchName;
        }
    }

    private static ScheduledExecutorService cleanOldLogExecutor;
    /**
     * Period of the cleanup task in seconds, so it runs once an hour.
     */
    private static int cleanOldLogEventTriggerSeconds = 3600;

    static {
        cleanOldLogExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    public MtResourceManager() {
        // The counter is raised before the check, so a second construction throws even if the
        // first instance was later dropped.
        int old = instanceCounter.getAndAdd(1);
        if (old != 0) {
            throw new RuntimeException("Define MtResourceManager repeatedlly!");
        }
    }

    /**
     * Casts whatever the base registry holds under "mt"; any other type gives a
     * ClassCastException.
     */
    public static MtResourceManager getTxcResourceManager() {
        return (MtResourceManager) TxcBaseResourceManagerImpl.getInstance("mt");
    }

    /**
     * The number of days comes from the config for the current vgroup of the RPC client.
     */
    private Integer getCleanOldTxcDays() {
        String vgroup = RpcClient.getVgroup();
        return TxcConfigHolder.getInstance().getCleanOldUndoLogDays(vgroup);
    }

    public void init() {
        if (isInitialed) {
            return;
        }

        try {
            StringBuilder customKeys = new StringBuilder();

            // Keys are interface class names, and values are the beans implementing them.
            // Annotations are read from the interface, but commit and rollback methods are looked
            // up on the bean's class with the parameters (String, long, String). A missing method
            // ends up as a TxcException.
            // The task branch of TxcTransactionManager.begin(TaskParameter) is always known.
            Map<String, Object> services = new HashMap<String, Object>(mtServices);
            // Added after the copy, so it replaces any bean that mtServices maps to the same
            // interface name.
            services.put(MtServiceTask.class.getName(), MtServiceTaskImpl.getInstance());
            for(String interfaceName:services.keySet()) {
                Object service = services.get(interfaceName);
                // A class name that cannot be loaded throws here, and the catch at the end of init
                // wraps it in a TxcException.
                Class interfaceClass = ClassUtils.getClass(interfaceName);
                // getMethods also returns inherited public methods, so annotations on
                // super-interfaces are found too.
                for (Method method : interfaceClass.getMethods()) {
                    if (method.isAnnotationPresent(MtBranch.class)) {
                        MtBranch branch = method.getAnnotation(MtBranch.class);
                        // Builds a comma-separated list such as "dev.a,dev.b".
                        if (customKeys.length() != 0) {
                            customKeys.append(",");
                        }
                        String resourceKey = getResourceKey(branch.name());
                        customKeys.append(resourceKey);

                        // 把方法保存起来，方便后面rpc调用
                        if (branches.containsKey(resourceKey)) {
                            throw new TxcException("mt branch name " + resourceKey + " conflicts.");
                        }
                        // The (String, long, String) signature matches the (xid, branchId, udata)
                        // arguments that MtBranchMethodHolder passes.
                        Method commitMethod =
                                service.getClass().getMethod(branch.commitMethod(), String.class, long.class, String.class);
                        Method cancelMethod =
                                service.getClass().getMethod(branch.rollbackMethod(), String.class, long.class, String.class);
                        MtBranchMethodHolder holder = new MtBranchMethodHolder();
                        holder.cancelMethod = cancelMethod;
                        holder.commitMethod = commitMethod;
                        holder.targetService = service;
                        branches.put(resourceKey, holder);
                    }
                }
            }

            // An existing message sender is reused. Otherwise a client is built with 32 core and
            // 200 max threads, a 500-second keep-alive and a queue of 20000. When the queue is
            // full, the submitting thread runs the task itself.
            RmRpcClient client = (RmRpcClient) getClientMessageSender();
            if (client == null) {
                client = MtRmRpcClient.getInstance(new ThreadPoolExecutor(32, 200, 500, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(20000), new ThreadPoolExecutor.CallerRunsPolicy()));
            }
            client.setCustomerKeys(customKeys.toString());
            logger.info("register servicekey[" + customKeys.toString() + "] of mt to MtRmRpcClient");

            isInitialed = true;

            // First run comes 60 seconds after init, then one run per hour. Cleanup only happens
            // while the local hour is 4 or 5. For example, after an init at 10:30 it runs at about
            // 04:31 and 05:31.
            cleanOldLogExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    Calendar calendar = Calendar.getInstance();
                    int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
                    if (nowHour >= 4 && nowHour <= 5) {
                        Integer cleanOldTxcDays = getCleanOldTxcDays();
                        cleanOldTxcLog(cleanOldTxcDays);
                    }
                }
            }, 60, cleanOldLogEventTriggerSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new TxcException(e);
        }
    }

    /**
     * Expects the env-prefixed resource key, not the bare branch name.
     */
    public boolean isMtBranch(String branchName) {
        return branches.containsKey(branchName);
    }

    @Override
    public void branchCommit(String xid, long branchId, String key, String udata, byte commitMode, String retrySql) {
        // An unregistered key makes get return null, which raises a NullPointerException.
        branches.get(key).commitBranch(xid, branchId, udata);
    }

    @Override
    public void branchRollback(String xid, long branchId, String key, String udata, byte commitMode) {
        // Passes NOT_DELETE_TRX_LOCK, but the six-argument version never reads isDelKey.
        branchRollback(xid, branchId, key, udata, commitMode, TrxLockMode.NOT_DELETE_TRX_LOCK.getValue());
    }

    @Override
    public void branchRollback(String xid, long branchId, String key, String udata, byte commitMode, int isDelKey) {
        branches.get(key).cancelBranch(xid, branchId, udata);
    }

    public void setMtServices(Map<String, Object> mtServices) {
        this.mtServices = mtServices;
    }

    private static class MtBranchMethodHolder {
        public Object targetService;
        public Method commitMethod;
        public Method cancelMethod;

        public void commitBranch(String xid, long branchId, String udata) {
            try {
                Object o = commitMethod.invoke(targetService, xid, branchId, udata);
                Type returnType = commitMethod.getGenericReturnType();
                // Checked only when the declared return type is primitive boolean, whose Type
                // string is "boolean". A false result becomes a TxcException. void and Boolean
                // returns skip this check.
                if (returnType.toString().compareTo("boolean") == 0 && !(Boolean)o) {
                    throw new TxcException("commit mq false");
                }
            } catch (Throwable e) {
                if (e instanceof TxcException) {
                    throw (TxcException) e;
                } else {
                    throw new TxcException(e);
                }
            }
        }
        public void cancelBranch(String xid, long branchId, String udata) {
            try {
                // The return value of the rollback method is ignored.
                cancelMethod.invoke(targetService, xid, branchId, udata);
            } catch (Throwable e) {
                if (e instanceof TxcException) {
                    throw (TxcException) e;
                } else {
                    throw new TxcException(e);
                }
            }
        }
    }

    public void reportUdata(String xid, long branchId, String key, String udata, boolean delay) throws TxcException {
        // With delay, the udata is only stored in TxcContext for a later send, and key and
        // branchId go unused.
        if (delay) {
            TxcContext.putMtUdata(udata);
        } else {
            ReportUdataMessage reportUdataMessage = new ReportUdataMessage();
            reportUdataMessage.setBranchId(branchId);
            reportUdataMessage.setKey(key);
            // The transaction id and the server address are both taken from the xid.
            reportUdataMessage.setTranId(TxcXID.getTransactionId(xid));
            reportUdataMessage.setUdata(udata);

            try {
                logger.info("send report udata message:" + reportUdataMessage);
                ReportUdataResultMessage resultMessage =
                        (ReportUdataResultMessage) getClientMessageSender().invoke(TxcXID.getServerAddress(xid),
                                reportUdataMessage, 30 * 1000);
                if (resultMessage.getResult() != ResultCode.OK.getValue()) {
                    throw new TxcException(resultMessage.getResult(), resultMessage.getMsg());
                }
            } catch (Throwable th) {
                throw new TxcException(th);
            }
        }
    }

    @Override
    public void queryReadLocks(String key, long tranId, String writeKeys) throws TxcException {
        // Read locks are not supported for this kind of branch, so every call throws.
        throw new TxcException("MtResourceManager unsupport queryReadLocks");
    }

}
