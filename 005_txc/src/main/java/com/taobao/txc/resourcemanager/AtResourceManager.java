package com.taobao.txc.resourcemanager;

import com.taobao.txc.core.config.AppConfig;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.BranchTransaction;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.message.QueryLockRequest;
import com.taobao.txc.common.message.QueryLockResponse;
import com.taobao.txc.common.config.RmConfig;
import com.taobao.txc.common.BranchKeyUtil;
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

public class AtResourceManager extends BaseResourceManager {
    static final LoggerWrap logger = LoggerInit.logger;

    /**
     * The key is present only while a commit or rollback for that branch is running, so the map
     * serves as a per-branch busy guard shared by all instances.
     */
    private static Map<String, BranchStatus> branchStatusMap = new ConcurrentHashMap<String, BranchStatus>();
    static List<BranchTransaction> pendingCommits = Collections
        .synchronizedList(new ArrayList<BranchTransaction>());
    private static ScheduledExecutorService commitScheduler = Executors
        .newScheduledThreadPool(1);
    private UndoLogWriter logStore = null;
    private static ScheduledExecutorService cleanScheduler = Executors
        .newSingleThreadScheduledExecutor();
    static ExecutorService signalExecutor = Executors
        .newSingleThreadExecutor();
    private static int cleanIntervalSeconds = 7200;

    protected AtResourceManager() {

    }

    public static AtResourceManager getInstance() {
        return (AtResourceManager) BaseResourceManager.getResourceManager("at");
    }

    Integer getCleanDays() {
        String appName = AppConfig.getAppName();
        return RmConfig.getInstance().getCleanDays(appName);
    }

    public void start() {
        try {
            commitScheduler.scheduleAtFixedRate(new CommitTask(this),
                10L, 1000L, TimeUnit.MILLISECONDS);
            try {
                Signal.handle(new Signal("USR2"),
                    new UsrSignalHandler(this));
            } catch (Exception e) {
                logger.warn(String.format(
                    "current OS not support signal USR2", e));
            }
            cleanScheduler.scheduleAtFixedRate(new CleanTask(
                this), 60L, cleanIntervalSeconds,
                TimeUnit.SECONDS);
        } catch (Exception e) {
            throw TxcException.wrap(e);
        }
    }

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
        String branchKey = BranchKeyUtil.buildKey(tranId, branchId);
        if (branchStatusMap.containsKey(branchKey)) {
            throw new TxcException("Branch is working:"
                + branchStatusMap.get(branchKey));
        }
        // non-retry commits are dropped while the pending queue is full
        if (mode != CommitMode.COMMIT_RETRY_MODE.getValue()
            && pendingCommits.size() >= 10000) {
            return;
        }
        // put is the atomic claim. The containsKey check above only gives an early failure, and
        // two threads that both pass it are told apart here.
        if (branchStatusMap.put(branchKey, BranchStatus.COMMITING) != null) {
            throw new TxcException("Branch is working:"
                + branchStatusMap.get(branchKey));
        }
        try {
            BranchTransaction trans = new BranchTransaction(tranId, branchId, resourceId,
                applicationData, mode, sql, 0);
            switch (trans.getCommitMode()) {
                case COMMIT_IN_PHASE1:
                case COMMIT_IN_PHASE2:
                    // Phase commits are only queued; CommitTask writes them out later. Retry mode
                    // writes the undo log at once on the calling thread.
                    pendingCommits.add(trans);
                    break;
                case COMMIT_RETRY_MODE:
                    getLogStore().recordUndoLog(trans);
                    break;
                default:
            }
        } catch (SQLException sqlEx) {
            throw TxcException.wrap(sqlEx);
        } finally {
            // The busy mark is always cleared, even on failure, so the same branch can be retried.
            branchStatusMap.remove(branchKey);
        }
    }

    @Override
    public void branchRollback(String tranId, long branchId,
                                   String resourceId, String applicationData, byte branchType,
                                   int phase) {

        String branchKey = BranchKeyUtil.buildKey(tranId, branchId);
        if (branchStatusMap.containsKey(branchKey)) {
            throw new TxcException("Branch is working:"
                + branchStatusMap.get(branchKey));
        }
        if (branchStatusMap.put(branchKey, BranchStatus.ROLLBACKING) != null) {
            throw new TxcException("Branch is working:"
                + branchStatusMap.get(branchKey));
        }
        BranchTransaction trans = new BranchTransaction(tranId, branchId, resourceId, applicationData, branchType, null, phase);
        try {
            getLogStore().removeUndoLog(trans);
        } catch (Exception e) {
            throw TxcException.wrap(e);
        } finally {
            branchStatusMap.remove(branchKey);
        }
    }

    @Override
    public void rollbackBranch(String tranId, long branchId,
                                   String resourceId, String applicationData, byte branchType) {

    }

    @Override
    public void queryReadLocks(String tranId, long branchId, String dataId) {
        QueryLockRequest request = new QueryLockRequest();
        // The data id is upper-cased before the lock query, so ids that differ only in case are
        // treated the same.
        request.setDataId(dataId.toUpperCase());
        request.setTranId(tranId);
        request.setBranchId(branchId);
        try {
            // Waits up to 30000 ms. Any non-OK result, timeout or cast failure is rethrown wrapped
            // as a TxcException.
            QueryLockResponse res = (QueryLockResponse) getRpcClient().invoke(request, 30000L);
            if (res.getResult() != ResultCode.OK.getValue()) {
                throw new TxcException(res.getResult(), res.getMsg());
            }
        } catch (Throwable e) {
            throw TxcException.wrap(e);
        }

    }

    public UndoLogWriter getLogStore() {
        return logStore;
    }

    public void setLogStore(UndoLogWriter logStore) {
        this.logStore = logStore;
    }
}
