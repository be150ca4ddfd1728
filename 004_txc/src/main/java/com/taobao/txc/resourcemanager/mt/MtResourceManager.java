/*
 * Resource manager for manual-transaction branches, whose commit and rollback call methods of user
 * services instead of using database undo. init scans the MtBranch annotations on each registered
 * service interface and maps every branch name to its service and to that service's commit and
 * rollback methods. It then announces the names to the RPC client and schedules an hourly cleanup
 * of old logs. Branch commit and rollback requests look up the name and invoke the mapped method
 * reflectively. User data for a branch is either sent to the server at once or parked in
 * TxcContext for the branch interceptor to report.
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

    // log
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Counts constructions so that only one instance can exist in the JVM; a second constructor
     * call throws.
     */
    private static AtomicInteger instanceCounter = new AtomicInteger(0);

    // mt branch map
    private final Map<String, MtBranchMethodHolder> branches = new HashMap<String, MtBranchMethodHolder>();

    // interface name -> service
    private Map<String, Object> mtServices = new HashMap<String, Object>();
    /**
     * Set once init finishes the scan and client setup; later init calls return at once, so
     * services set afterwards are never scanned.
     */
    boolean isInitialed = false;

    /**
     * Single shared thread that runs the cleanup task scheduled by init.
     */
    private static ScheduledExecutorService cleanOldLogExecutor = Executors.newSingleThreadScheduledExecutor();
    // one hour
    private static int cleanOldLogEventTriggerSeconds = 3600;

    public MtResourceManager() {
        int old = instanceCounter.getAndAdd(1);
        if (old != 0) {
            throw new RuntimeException("Define MtResourceManager repeatedlly!");
        }
    }

    public static MtResourceManager getTxcResourceManager() {
        return (MtResourceManager)TxcBaseResourceManagerImpl.getInstance("mt");
    }

    private Integer getCleanOldTxcDays() {
        // Retention in days comes from configuration for the current vgroup and is passed to
        // cleanOldTxcLog unchanged.
        String vgroup = RpcClient.getVgroup();
        return TxcConfigHolder.getInstance().getCleanOldUndoLogDays(vgroup);
    }

    public void init() {
        if (isInitialed) {
            return;
        }

        try {

            StringBuilder customKeys = new StringBuilder();
            // parse annotation
            for (String interfaceName : mtServices.keySet()) {
                Object service = mtServices.get(interfaceName);
                Class<?> interfaceClass = ClassUtils.getClass(interfaceName);
                for (Method method : interfaceClass.getMethods()) {
                    if (method.isAnnotationPresent(MtBranch.class)) {
                        MtBranch branch = method.getAnnotation(MtBranch.class);
                        if (customKeys.length() != 0) {
                            customKeys.append(",");
                        }
                        customKeys.append(branch.name());
                        // Branch names must be unique across all services; a duplicate aborts init
                        // with TxcException.
                        if (branches.containsKey(branch.name())) {
                            throw new TxcException("mt branch name " + branch.name() + " conflicts.");
                        }
                        // Commit and rollback methods are looked up by name on the implementation
                        // class with parameters (String, long, String), matching the xid, branch
                        // id and user data passed at invoke time; if either is missing, init
                        // fails.
                        Method commitMethod = service.getClass().getMethod
                                (branch.commitMethod(), new Class[] { String.class, long.class, String.class });
                        Method cancelMethod = service.getClass().getMethod
                                (branch.rollbackMethod(), new Class[] { String.class, long.class, String.class });

                        MtBranchMethodHolder holder = new MtBranchMethodHolder();
                        holder.cancelMethod = cancelMethod;
                        holder.commitMethod = commitMethod;
                        holder.targetService = service;
                        branches.put(branch.name(), holder);
                    }
                }
            }
            RmRpcClient client = (RmRpcClient) getClientMessageSender();
            if ( client == null ) {
                // With no existing sender, a client is created with 32 to 200 threads and a queue
                // of 20000 entries; when the queue is full, the caller thread runs the task.
                client = MtRmRpcClient.getInstance(new ThreadPoolExecutor(32, 200, 500L, TimeUnit.SECONDS, new LinkedBlockingQueue(20000), new ThreadPoolExecutor.CallerRunsPolicy()));
            }
            // The branch names are joined with commas, for example "pay,ship", and registered with
            // the client.
            client.setCustomerKeys(customKeys.toString());
            logger.info("register servicekey["+customKeys.toString()+"] of mt to MtRmRpcClient");
            isInitialed = true;
            // The first run comes one minute after init, then one every 3600 seconds at a fixed
            // rate.
            cleanOldLogExecutor.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    Calendar calendar = Calendar.getInstance();
                    // Hours 4 and 5 both pass the check below, so with the hourly period the
                    // cleanup can run up to twice a day, between 4:00 and 5:59.
                    int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
                    // do nothing when out of 4:00-5:00
                    if ( nowHour  < 4 || nowHour > 5){
                        return ;
                    }
                    Integer cleanOldTxcDays = getCleanOldTxcDays();
                    cleanOldTxcLog(cleanOldTxcDays);
                }

            }, 1 * 60, cleanOldLogEventTriggerSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new TxcException(e);
        }
    }

    public boolean isMtBranch(String branchName) {
        return branches.containsKey(branchName);
    }
    @Override
    public void branchCommit(String xid, long branchId, String key, String udata, byte commitMode, String retrySql) {
        // The key is a branch name registered in init; commit calls the mapped service method with
        // the xid, branch id and user data.
        branches.get(key).commitBranch(xid, branchId, udata);
    }

    @Override
    public void branchRollback(String xid, long branchId, String key, String udata, byte commitMode) {
        // Defaults the lock mode to not deleting transaction locks; the cancel below does not use
        // the lock mode.
        branchRollback(xid, branchId, key, udata, commitMode, TrxLockMode.NOT_DELETE_TRX_LOCK.getValue());
    }

    @Override
    public void branchRollback(String xid, long branchId, String key, String udata, byte commitMode, int isDelKey) {
        // Commit mode and lock mode are not used here; rollback always means calling the mapped
        // cancel method.
        branches.get(key).cancelBranch(xid, branchId, udata);
    }

    /**
     * set mt services
     * @param mtServices
     */
    public void setMtServices(Map<String, Object> mtServices) {
        // Replaces the whole map of interface names; it takes effect only when set before init.
        this.mtServices = mtServices;
    }

    private static class MtBranchMethodHolder {
        public Object targetService;
        public Method commitMethod;
        public Method cancelMethod;
        public void commitBranch(String xid, long branchId, String udata) {
            try {
                Object o = commitMethod.invoke(targetService, new Object[] { xid, branchId, udata });
                Type returnType = commitMethod.getGenericReturnType();
                // A commit method declared to return primitive boolean signals failure by
                // returning false, which becomes TxcException; other return types are ignored.
                if (   (returnType.toString().compareTo("boolean") == 0) && ((Boolean)o) == false ) {
                    throw new TxcException("commit mq false");
                };    // commit failed
            } catch (Throwable e) {
                // Only the TxcException raised above passes through unchanged; exceptions from the
                // service itself arrive wrapped in InvocationTargetException by reflection and are
                // wrapped once more.
                if (e instanceof TxcException) {
                    throw ((TxcException)e);
                }
                throw new TxcException(e);
            }

        }
        public void cancelBranch(String xid, long branchId, String udata) {
            try {
                cancelMethod.invoke(targetService, new Object[] { xid, branchId, udata });
            } catch (Throwable e) {
                if (e instanceof TxcException) {
                    throw ((TxcException)e);
                }
                throw new TxcException(e);
            }
        }
    };

    public void reportUdata(String xid, long branchId, String key, String udata, boolean delay) throws TxcException {

        // Delayed user data is parked in TxcContext, where MtBranchInterceptor picks it up and
        // sends it with the branch status report.
        if ( delay ){
            TxcContext.putMtUdata(udata);
            return;
        }
        ReportUdataMessage reportUdataMessage = new ReportUdataMessage();
        reportUdataMessage.setBranchId(branchId);
        reportUdataMessage.setKey(key);
        reportUdataMessage.setTranId(TxcXID.getTransactionId(xid));
        reportUdataMessage.setUdata(udata);


        try {
            logger.info("send report udata message:" + reportUdataMessage);
            // Sent to the server address encoded in the xid, waiting up to 30000 ms for the
            // result.
            ReportUdataResultMessage resultMessage = (ReportUdataResultMessage) getClientMessageSender().invoke(TxcXID.getServerAddress(xid),
                    reportUdataMessage, 30000);
            if (resultMessage.getResult() != ResultCode.OK.getValue()) {
                throw new TxcException(resultMessage.getResult(), resultMessage.getMsg());
            }
        } catch (Throwable th) {
            // Every failure, including the non-OK result above, ends up wrapped in a new
            // TxcException.
            throw new TxcException(th);
        }
    }

    @Override
    public void queryReadLocks(String key, long tranId, String writeKeys) throws TxcException {
        // Read locks do not apply to these branches, so this always throws.
        throw new TxcException("MtResourceManager unsupport queryReadLocks");
    }
}
