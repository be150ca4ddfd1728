/*
 * Runs branch commit and rollback on the resource-manager side, for the instance obtained through
 * the shared lookup with the key "at". branchCommit and branchRollback each claim a per-branch
 * entry in a static status map, so a second request for the same branch fails instead of running
 * alongside the first, and they release the entry in finally. Phase-1 and phase-2 commits only add
 * a context to the shared pending list, which CommitTask drains through the SQL log manager once
 * start() has scheduled it. Retry-mode commits write an undo log record at once. start() also
 * installs the USR2 handler for manual cleanup and schedules the periodic CleanTask.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.ContextStep2;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.message.QueryLockMessage;
import com.taobao.txc.common.message.QueryLockResultMessage;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.rpc.impl.RpcClient;
import com.taobao.txc.resourcemanager.contract.UndoLogWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import sun.misc.Signal;

public class AtResourceManager extends TxcResourceManagerImpl {
    static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Branches that are currently inside branchCommit or branchRollback, keyed by the TxcXID
     * branch name; the map is static, so every instance shares it.
     */
    private static Map<String, BranchStatus> branchStatusMap = new ConcurrentHashMap<String, BranchStatus>();
    /**
     * Same list object as TxcResourceManagerImpl.currentTaskCommitedAt, so the commits added here
     * are the ones CommitTask passes to the SQL log manager.
     */
    static List<ContextStep2> pendingCommits = TxcResourceManagerImpl.currentTaskCommitedAt;
    private static ScheduledExecutorService commitScheduler = Executors
        .newScheduledThreadPool(1);
    /**
     * Must be set through setLogStore before any retry-mode commit or rollback, because both of
     * those paths call it directly.
     */
    private UndoLogWriter logStore = null;
    private static ScheduledExecutorService cleanScheduler = Executors
        .newSingleThreadScheduledExecutor();
    static ExecutorService signalExecutor = Executors
        .newSingleThreadExecutor();
    /**
     * Period of CleanTask: 7200 seconds is two hours, so one or two runs normally fall inside the
     * window from 0:00 to 3:59 that CleanTask accepts.
     */
    private static int cleanIntervalSeconds = 7200;

    protected AtResourceManager() {

    }

    public static AtResourceManager getInstance() {
        return (AtResourceManager) getInstance("at");
    }

    /**
     * Reads the retention in days for this client's vgroup from the shared configuration.
     */
    Integer getCleanDays() {
        String appName = RpcClient.getVgroup();
        return TxcConfigHolder.getInstance().getCleanOldUndoLogDays(appName);
    }

    public void start() {
        try {
            // Drains the pending commits every 1000 ms, with the first run after 10 ms.
            commitScheduler.scheduleAtFixedRate(new CommitTask(this),
                10L, 1000L, TimeUnit.MILLISECONDS);
            // Signal support depends on the host, so a failure here is only logged and the cleanup
            // schedule still starts.
            try {
                Signal.handle(new Signal("USR2"),
                    new UsrSignalHandler(this));
            } catch (Exception e) {
                logger.warn(String.format(
                    "current OS not support signal USR2", e));
            }
            // First cleanup check after 60 seconds, then one every cleanIntervalSeconds.
            cleanScheduler.scheduleAtFixedRate(new CleanTask(
                this), 60L, cleanIntervalSeconds,
                TimeUnit.SECONDS);
        } catch (Exception e) {
            throw TxcException.nestedException(e);
        }
    }

    /**
     * Passes days to the writer's updateStatus; errors are logged rather than thrown, and nothing
     * happens without a log store.
     */
    final void cleanOldLogs(Integer days) {
        if (this.logStore != null) {
            try {
                logStore.updateStatus(days);
                logger.info("clean old txclog success.");
            } catch (Exception e) {
                logger.error("", "clean old txclog fail. "
                    + e.getMessage());
            }
        }
    }

    @Override
    public void branchCommit(String tranId, long branchId, String resourceId,
                                   String applicationData, byte mode, String sql) {
        String branchKey = TxcXID.getBranchName(tranId, branchId);
        // Refuses a branch that another thread is already committing or rolling back.
        if (branchStatusMap.containsKey(branchKey)) {
            throw new TxcException("Branch is working:"
                + branchStatusMap.get(branchKey));
        }
        // non-retry commits are dropped while the pending queue is full
        if (mode != CommitMode.COMMIT_RETRY_MODE.getValue()
            && pendingCommits.size() >= 10000) {
            return;
        }
        // put returns the previous value, so a thread that got past the containsKey check at the
        // same moment is still rejected here.
        if (branchStatusMap.put(branchKey, BranchStatus.COMMITING) != null) {
            throw new TxcException("Branch is working:"
                + branchStatusMap.get(branchKey));
        }
        try {
            // The phase argument is 0 for commits, whereas branchRollback passes the caller's
            // phase.
            ContextStep2 trans = new ContextStep2(tranId, branchId, resourceId,
                applicationData, mode, sql, 0);
            // Phase-1 and phase-2 commits are deferred to CommitTask, retry commits record an undo
            // log immediately, and any other mode only releases the branch.
            switch (trans.getCommitMode()) {
                case COMMIT_IN_PHASE1:
                case COMMIT_IN_PHASE2:
                    pendingCommits.add(trans);
                    break;
                case COMMIT_RETRY_MODE:
                    getLogStore().recordUndoLog(trans);
                    break;
                default:
            }
        } catch (SQLException sqlEx) {
            throw TxcException.nestedException(sqlEx);
        } finally {
            // Releases the claim on every exit, including the SQLException path; the early return
            // above comes before the claim, so it has nothing to release.
            branchStatusMap.remove(branchKey);
        }
    }

    @Override
    public void branchRollback(String tranId, long branchId,
                                   String resourceId, String applicationData, byte branchType,
                                   int phase) {

        String branchKey = TxcXID.getBranchName(tranId, branchId);
        if (branchStatusMap.containsKey(branchKey)) {
            throw new TxcException("Branch is working:"
                + branchStatusMap.get(branchKey));
        }
        if (branchStatusMap.put(branchKey, BranchStatus.ROLLBACKING) != null) {
            throw new TxcException("Branch is working:"
                + branchStatusMap.get(branchKey));
        }
        // Rollback carries no SQL text; the caller's phase is passed through to the context.
        ContextStep2 trans = new ContextStep2(tranId, branchId, resourceId, applicationData, branchType, null, phase);
        try {
            getLogStore().removeUndoLog(trans);
        } catch (Exception e) {
            throw TxcException.nestedException(e);
        } finally {
            branchStatusMap.remove(branchKey);
        }
    }

    @Override
    public void branchRollback(String tranId, long branchId,
                                   String resourceId, String applicationData, byte branchType) {

    }

    @Override
    public void queryReadLocks(String tranId, long branchId, String dataId) {
        QueryLockMessage request = new QueryLockMessage();
        // The business key is upper-cased; the transaction id goes in the key field and the branch
        // id in the tranId field.
        request.setBusinessKey(dataId.toUpperCase());
        request.setKey(tranId);
        request.setTranId(branchId);
        try {
            // Waits up to 30000 ms for the reply; a non-OK result code, like any other failure in
            // the call, leaves as TxcException.nestedException.
            QueryLockResultMessage res = (QueryLockResultMessage) getClientMessageSender().invoke(request, 30000L);
            if (res.getResult() != ResultCode.OK.getValue()) {
                throw new TxcException(res.getResult(), res.getMsg());
            }
        } catch (Throwable e) {
            throw TxcException.nestedException(e);
        }

    }

    public UndoLogWriter getLogStore() {
        return logStore;
    }

    public void setLogStore(UndoLogWriter logStore) {
        this.logStore = logStore;
    }
}
