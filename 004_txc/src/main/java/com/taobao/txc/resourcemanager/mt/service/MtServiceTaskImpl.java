/*
 * Keeps tasks that run when a global transaction commits. task() records the handler name and
 * udata under "xid:branchId", registering the branch itself when no xid and branch id are passed,
 * and commit() later looks the entry up and hands it to runTask(). Handlers live in a static name
 * map filled by registerTaskHandler, so a handler must be registered before a task naming it
 * commits, or commit drops that task. An entry leaves the pending map when its handler returns
 * true, when rollback drops it, or when commit finds no handler; a false or throwing handler
 * leaves it for a later commit call.
 */
package com.taobao.txc.resourcemanager.mt.service;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MtServiceTaskImpl implements MtServiceTask {
    private static final LoggerWrap logger = LoggerInit.logger;
    /**
     * Created lazily by getInstance. pendingTasks is an instance field, so task and commit must
     * reach this same object to see each other's entries.
     */
    private static MtServiceTask instance = null;
    /**
     * Holds "xid:branchId" of the branch that task() registered itself on this thread; it is set
     * only on that path and is read through getThreadlocalfullxid.
     */
    private transient static final ThreadLocal<String> threadLocalFullXid = new ThreadLocal<String>();
    private transient static final ThreadLocal<Object> threadLocalTaskPara = new ThreadLocal<Object>();

    /**
     * Handlers by the name a TaskParameter gives.
     */
    private static final Map<String, TaskHandler> taskHandlers = new ConcurrentHashMap<String, TaskHandler>();

    /**
     * Tasks registered and not yet run or dropped, by "xid:branchId".
     */
    private final Map<String, String[]> pendingTasks = new ConcurrentHashMap<String, String[]>();

    /**
     * The work of a task.
     */
    public interface TaskHandler {
        /**
         * @return true when the task is done
         */
        boolean handle(String xid, long branchId, String udata) throws Exception;
    }

    public static ThreadLocal<String> getThreadlocalfullxid() {
        return threadLocalFullXid;
    }

    public static ThreadLocal<Object> getThreadlocaltaskpara() {
        return threadLocalTaskPara;
    }

    /**
     * Synchronized so concurrent first calls build a single instance instead of several that would
     * each hold separate pending tasks.
     */
    public static synchronized MtServiceTask getInstance() {
        if (instance == null) {
            instance = new MtServiceTaskImpl();
        }
        return instance;
    }

    /**
     * A later registration under the same name replaces the earlier handler, and ConcurrentHashMap
     * rejects a null name or handler.
     */
    public static void registerTaskHandler(String taskHandlerName, TaskHandler handler) {
        taskHandlers.put(taskHandlerName, handler);
    }

    @Override
    public void task(String xid, long branchId, String udata, String taskHandlerName) {
        // A null xid or a zero branchId marks a direct call; e.g. task(null, 0L, "u", "h") inside
        // a transaction with xid X gets branch id B from register and stores the entry under
        // "X:B".
        if (xid == null || branchId == 0L) {
            // Not called through MtBranchInterceptor: register the branch here.
            if (!TxcContext.inTxcTransaction()) {
                throw new TxcException("task must be registered in a txc transaction.");
            }
            xid = TxcContext.getCurrentXid();
            branchId = getResourceManager().register(TASK_BRANCH_NAME, null, CommitMode.COMMIT_IN_PHASE2);
            threadLocalFullXid.set(xid + ":" + branchId);
            getResourceManager().reportStatus(branchId, true, TASK_BRANCH_NAME, udata);
        }
        // The key matches the one that commit, rollback and runTask rebuild from xid and branchId,
        // and a second task for the same branch replaces the first.
        pendingTasks.put(xid + ":" + branchId, new String[] { taskHandlerName, udata });
        logger.info(String.format("task [%s] registered as %s:%d", taskHandlerName, xid, branchId));
    }

    @Override
    public boolean commit(String xid, long branchId, String udata) {
        String[] task = pendingTasks.get(xid + ":" + branchId);
        if (task == null) {
            // Already run, or registered by another process.
            return true;
        }
        if (!taskHandlers.containsKey(task[0])) {
            // Retrying cannot run a task no handler is registered for: it is dropped.
            logger.warn(String.format("no task handler named %s, task %s:%d dropped", task[0], xid, branchId));
            pendingTasks.remove(xid + ":" + branchId);
            return true;
        }
        // Returns the handler's result; false keeps the entry so that a later commit call can run
        // it again.
        return runTask(task[0], task[1], xid, branchId);
    }

    @Override
    public void rollback(String xid, long branchId, String udata) {
        // Removing an absent key does nothing, so a repeated rollback, or one that comes after the
        // task ran, has no effect.
        pendingTasks.remove(xid + ":" + branchId);
    }

    @Override
    public boolean runTask(String taskHandlerName, String udata, String xid, long branchId) {
        // Unlike commit, a missing handler here returns false and leaves any pending entry in
        // place.
        TaskHandler handler = taskHandlers.get(taskHandlerName);
        if (handler == null) {
            logger.warn("no task handler named " + taskHandlerName);
            return false;
        }
        try {
            // Only a true result removes the entry; false or an exception keeps it pending for a
            // later commit.
            boolean done = handler.handle(xid, branchId, udata);
            if (done) {
                pendingTasks.remove(xid + ":" + branchId);
            }
            logger.info(String.format("task [%s] %s:%d done:%b", taskHandlerName, xid, branchId, done));
            return done;
        } catch (Exception e) {
            logger.error("", "task " + taskHandlerName + " failed", e);
            return false;
        }
    }

    @Override
    public MtResourceManager getResourceManager() {
        return MtResourceManager.getTxcResourceManager();
    }
}
