/*
 * Applies phase-two commit and rollback for AT branches and asks the server about global locks.
 * branchCommit and branchRollback each claim the branch key in the static branchStates map for the
 * length of the call, so a second request for the same branch fails fast instead of running
 * alongside it. Phase-one and phase-two commits are only queued in pendingCommits, while
 * retry-mode commits and every rollback go straight to the TxcLogCleaner, which must be set before
 * such calls. start schedules the once-a-second commit task, a USR2 signal handler and the
 * undo-log cleaning task.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.client.context.TxcContext2;
import com.taobao.txc.common.BranchKeys;
import com.taobao.txc.common.BranchTransaction;
import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.GlobalLockRequest;
import com.taobao.txc.common.message.GlobalLockResponse;
import com.taobao.txc.common.message.ResponseCode;
import com.taobao.txc.resourcemanager.executor.base.TxcLogCleaner;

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

public class AtResourceManager extends AbstractResourceManager {

    static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Maps a branch key to the operation running on it; the finally block of each commit or
     * rollback call removes the entry.
     */
    private static Map<String, BranchState> branchStates =
            new ConcurrentHashMap<String, BranchState>();

    /**
     * pending on commit.
     */
    final static List<BranchTransaction> pendingCommits =
            Collections.synchronizedList(new ArrayList<BranchTransaction>());

    /**
     * Single thread that runs the PendingCommitTask scheduled in start.
     */
    private static ScheduledExecutorService timerScheduler = Executors.newScheduledThreadPool(1);

    private TxcLogCleaner txcLogCleaner = null;
    private static ScheduledExecutorService cleanScheduler = Executors.newSingleThreadScheduledExecutor();

    static ExecutorService asyncExecutor = Executors.newSingleThreadExecutor();
    // 2小时
    private static int cleanIntervalSeconds = 2 * 3600;

    protected AtResourceManager() {

    }

    public static AtResourceManager getInstance() {
        return (AtResourceManager) getResourceManager("at");
    }

    Integer getLogKeepDays() {
        String appName = TxcContext2.getAppName();
        return ConfigManager.getInstance().getCleanDays(appName);
    }

    /**
     * Start.
     */
    public void start() {
        try {
            // First run 10 ms after start, then every 1000 ms, all on the one timer thread.
            timerScheduler.scheduleAtFixedRate(new PendingCommitTask(this), 10L, 1000L,
                    TimeUnit.MILLISECONDS);

            try {
                // On platforms without USR2 the failure is only logged and start goes on to
                // schedule the cleaning task.
                Signal.handle(new Signal("USR2"), new UsrSignalHandler(this));
            } catch (Exception e) {
                logger.warn(String.format("current OS not support signal USR2", e));
            }

            // First attempt 60 seconds after start, then every 7200 seconds; UndoLogCleanTask
            // itself does nothing outside hours 0 to 3, so about two attempts fall in each night.
            cleanScheduler.scheduleAtFixedRate(new UndoLogCleanTask(this), 60,
                    cleanIntervalSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw TxcException.wrap(e);
        }
    }

    final void cleanOldLog(Integer days) {
        // Does nothing until setTxcLogCleaner has been called. Failures are logged, not thrown, so
        // an exception never reaches the scheduler and later runs are not cancelled.
        if (txcLogCleaner != null) {
            try {
                txcLogCleaner.cleanLogs(days);
                logger.info("clean old txclog success.");
            } catch (Exception e) {
                logger.error("", "clean old txclog fail. " + e.getMessage());
            }
        }
    }

    @Override
    public void branchCommit(String resourceId, long branchId, String xid, String localId,
            byte mode, String applicationData) {
        String branchKey = BranchKeys.getBranchKey(resourceId, branchId);
        if (branchStates.containsKey(branchKey)) {
            throw new TxcException("Branch is working:" + branchStates.get(branchKey));
        }
        // When 10000 or more commits are already queued, a non-retry commit returns without
        // queuing and without an error. Retry-mode commits skip this cap because they never use
        // the queue.
        if (mode != CommitMode.COMMIT_RETRY_MODE.getValue() &&
                pendingCommits.size() >= 10000) {
            return;
        }
        // put returns the previous value, so this also catches a competing request that claimed
        // the key after the containsKey check above.
        if (branchStates.put(branchKey, BranchState.COMMITING) != null) {
            throw new TxcException("Branch is working:" + branchStates.get(branchKey));
        }

        try {
            BranchTransaction bt =
                    new BranchTransaction(resourceId, branchId, xid, localId, mode,
                            applicationData, 0);

            // Phase-one and phase-two commits are only queued here. Retry mode commits
            // synchronously through the TxcLogCleaner.
            switch (bt.getCommitMode()) {
            case COMMIT_IN_PHASE1:
            case COMMIT_IN_PHASE2:
                pendingCommits.add(bt);
                break;
            case COMMIT_RETRY_MODE:
                getTxcLogCleaner().commit(bt);
                break;
            }
        } catch (SQLException e) {
            throw TxcException.wrap(e);
        } finally {
            branchStates.remove(branchKey);
        }

    }

    @Override
    public void branchRollback(String resourceId, long branchId, String xid, String localId,
            byte mode, int timeout) {
        String branchKey = BranchKeys.getBranchKey(resourceId, branchId);
        if (branchStates.containsKey(branchKey)) {
            throw new TxcException("Branch is working:" + branchStates.get(branchKey));
        }

        if (branchStates.put(branchKey, BranchState.ROLLBACKING) != null) {
            throw new TxcException("Branch is working:" + branchStates.get(branchKey));
        }
        BranchTransaction bt =
                new BranchTransaction(resourceId, branchId, xid, localId, mode, null, timeout);
        try {
            getTxcLogCleaner().rollback(bt);
        } catch (Exception e) {
            throw TxcException.wrap(e);
        } finally {
            branchStates.remove(branchKey);
        }

    }

    /**
     * Lock request.
     */
    @Override
    public void lockQuery(String resourceId, long branchId, String xid) {
        GlobalLockRequest globalLockRequest = new GlobalLockRequest();
        // The xid is upper-cased before it is sent to the server.
        globalLockRequest.setXid(xid.toUpperCase());
        globalLockRequest.setResourceId(resourceId);
        globalLockRequest.setBranchId(branchId);

        try {
            // Waits up to 30000 ms for the answer. A non-OK result is thrown as a TxcException
            // carrying the server's code and message.
            GlobalLockResponse response =
                    (GlobalLockResponse) getRpcClient().sendSyncRequest(globalLockRequest, 30000L);
            if (response.getResult() == ResponseCode.OK.getCode()) {
                return;
            } else {
                throw new TxcException(response.getResult(), response.getMessage());
            }
        } catch (Throwable e) {
            throw TxcException.wrap(e);
        }
    }

    public TxcLogCleaner getTxcLogCleaner() {
        return txcLogCleaner;
    }

    public void setTxcLogCleaner(TxcLogCleaner txcLogCleaner) {
        this.txcLogCleaner = txcLogCleaner;
    }

}
