/*
 * Runs the branch side of distributed commit and rollback for the "at" resource manager. Phase-one
 * and phase-two commits are only queued in a shared list, and a one-thread timer passes that list
 * to the log manager every second. Retry-mode commits and six-argument rollbacks call the log
 * manager at once. A static map marks a branch while a commit or rollback call is in progress, so
 * a second call for the same branch fails. init also schedules cleanup of old logs, which runs at
 * night or on a USR2 signal, and the log manager must be set before any of this work happens.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.ContextStep2;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.QueryLockMessage;
import com.taobao.txc.common.message.QueryLockResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.executor.api.ITxcLogManager;
import com.taobao.txc.rpc.impl.RpcClient;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class TxcResourceManagerImpl extends TxcBaseResourceManagerImpl {
    static final LoggerWrap logger = LoggerInit.logger;
    /**
     * Keyed by TxcXID.getBranchName(xid, branchId) and static, so the guard covers every instance;
     * an entry lasts only for one call, not until a queued commit finishes.
     */
    private static Map<String, TxcBranchStatus> currentTaskMap = new ConcurrentHashMap<String, TxcBranchStatus>();
    /**
     * Synchronized because request threads add to it while the timer thread drains it;
     * branchCommit stops adding non-retry commits once it holds 10000 entries.
     */
    static List<ContextStep2> currentTaskCommitedAt = Collections
            .synchronizedList(new ArrayList<ContextStep2>());

    /**
     * A single thread, so the timer's drains of the queue never overlap.
     */
    private static ScheduledExecutorService timerExecutor = Executors.newScheduledThreadPool(1);

    private ITxcLogManager txcSqlLogManager = null;

    private static ScheduledExecutorService cleanOldLogExecutor = Executors.newSingleThreadScheduledExecutor();
    static ExecutorService cleanOldLogSignalExecutor = Executors.newSingleThreadExecutor();
    private static int CLEAN_OLD_LOG_EVENT_TRIGGER_SECONDS = 7200;

    protected TxcResourceManagerImpl() {

    }

    public static TxcResourceManagerImpl getTxcResourceManager() {
        return (TxcResourceManagerImpl)getInstance("at");
    }

    /**
     * Retention in days for the current vgroup, passed to both cleanup methods.
     */
    Integer getCleanOldTxcDays() {
    	String vgroup = RpcClient.getVgroup();
        return TxcConfigHolder.getInstance().getCleanOldUndoLogDays(vgroup);
    }

    public void init() {
        try {
            // The first drain runs after 10 ms, then every 1000 ms; catching Throwable keeps the
            // schedule alive, since scheduleAtFixedRate stops running a task that throws.
            timerExecutor.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    try {
                        getTxcSqlLogManager().branchCommit(currentTaskCommitedAt);
                    } catch (Throwable e) {
                        logger.error("", "branch commit fail. ", e);
                    }
                }
            }, 10, 1000, TimeUnit.MILLISECONDS);

            // Registration throws where the OS lacks USR2; the catch logs it and lets init go on
            // to schedule the nightly cleanup.
            try {
                // 兼容windows
                Signal.handle(new Signal("USR2"), new SignalHandler() {
                    @Override
                    public void handle(Signal signal) {
                        // Handed to a single-thread executor, so the signal handler returns at
                        // once and manual cleanups run one at a time.
                        cleanOldLogSignalExecutor.submit(new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                Integer cleanOldTxcDays = getCleanOldTxcDays();
                                logger.info("manually trigger clean old event, days=" + cleanOldTxcDays);
                                cleanOldTxcUndoLog(cleanOldTxcDays);
                                cleanOldTxcLog(cleanOldTxcDays);
                                return null;
                            }
                        });
                    }
                });
            } catch (Exception e) {
                logger.warn(String.format("current OS not support signal USR2", e));
            }

            // The first check runs after 60 s, then every 7200 s (two hours), and only runs that
            // start at local hours 0 to 3 clean: a run at 02:10 cleans, one at 04:10 returns.
            cleanOldLogExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    Calendar calendar = Calendar.getInstance();
                    int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
                    if (nowHour < 0 || nowHour > 3) {
                        return;
                    }

                    Integer cleanOldTxcDays = getCleanOldTxcDays();
                    cleanOldTxcUndoLog(cleanOldTxcDays);
                    cleanOldTxcLog(cleanOldTxcDays);
                }

            }, 60, CLEAN_OLD_LOG_EVENT_TRIGGER_SECONDS, TimeUnit.SECONDS);

        } catch (Exception e) {
            throw TxcException.nestedException(e);
        }

    }

    /**
     * Does nothing until a log manager is set; a failure is logged with its message only and not
     * rethrown.
     */
    void cleanOldTxcUndoLog(Integer cleanOldTxcDays) {
        if (txcSqlLogManager != null) {
            try {
                txcSqlLogManager.cleanOldTxcLog(cleanOldTxcDays);
                logger.info("clean old txclog success.");
            } catch (Exception e) {
                logger.error("", "clean old txclog fail. " + e.getMessage());
            }
        }
    }

    @Override
    public void branchCommit(String xid, long branchId, String key, String udata, byte commitMode, String retrySql)
            throws TxcException {
        // branchRollback uses the same key, so a commit and a rollback of one branch also exclude
        // each other.
        String s = TxcXID.getBranchName(xid, branchId);
        if (currentTaskMap.containsKey(s)) {
            throw new TxcException("Branch is working:" + currentTaskMap.get(s));
        }
        // With 10000 contexts queued, a phase-one or phase-two commit returns without error and is
        // dropped, while a retry-mode commit still runs.
        if (commitMode != CommitMode.COMMIT_RETRY_MODE.getValue() && currentTaskCommitedAt.size() >= 10000) {
            return;
        }
        // containsKey above is only an early check and put is the real claim; a non-null previous
        // value means another thread claimed the branch in between.
        if (null != currentTaskMap.put(s, TxcBranchStatus.COMMITING)) {
            throw new TxcException("Branch is working:" + currentTaskMap.get(s));
        }

        try {
            ContextStep2 context = new ContextStep2(xid, branchId, key, udata, commitMode, retrySql, 0);
            // Queued contexts are committed later by the timer, so this returns before they are
            // committed; a retry-mode commit runs here, and its SQLException is wrapped.
            switch (context.getCommitMode()) {
            case COMMIT_IN_PHASE1:
            case COMMIT_IN_PHASE2:
                currentTaskCommitedAt.add(context);
                break;
            case COMMIT_RETRY_MODE:
                getTxcSqlLogManager().branchCommit(context);
                break;
            }
        } catch (SQLException e) {
            throw TxcException.nestedException(e);
        } finally {
            // Removed on every exit, including the throws, so the branch can be claimed again.
            currentTaskMap.remove(s);
        }
    }

    /**
     * This five-argument form does nothing.
     */
    @Override
    public void branchRollback(String xid, long branchId, String key, String udata, byte commitMode)
            throws TxcException {
    }

    @Override
    public void branchRollback(String xid, long branchId, String key, String udata, byte commitMode, int isDelKey)
            throws TxcException {
        String s = TxcXID.getBranchName(xid, branchId);
        if (currentTaskMap.containsKey(s)) {
            throw new TxcException("Branch is working:" + currentTaskMap.get(s));
        }
        // Same claim as in branchCommit, marked ROLLBACKING; the rollback runs synchronously and
        // any exception is wrapped.
        if (null != currentTaskMap.put(s, TxcBranchStatus.ROLLBACKING)) {
            throw new TxcException("Branch is working:" + currentTaskMap.get(s));
        }
        ContextStep2 context = new ContextStep2(xid, branchId, key, udata, commitMode, null, isDelKey);
        try {
            getTxcSqlLogManager().branchRollback(context);
        } catch (Exception e) {
            throw TxcException.nestedException(e);
        } finally {
            currentTaskMap.remove(s);
        }
    }

    /**
     * Used only as map values, shown in the "Branch is working" messages.
     */
    enum TxcBranchStatus {
        COMMITING(1), ROLLBACKING(2),;

        private int value;

        TxcBranchStatus(int value) {
            this.value = value;
        }
    }

    @Override
    public void queryReadLocks(String key, long tranId, String writeKeys) throws TxcException {
        QueryLockMessage queryLockMessage = new QueryLockMessage();
        // Read outside the try, so a null writeKeys fails with an unwrapped NullPointerException.
        queryLockMessage.setBusinessKey(writeKeys.toUpperCase());
        queryLockMessage.setKey(key);
        queryLockMessage.setTranId(tranId);
        try {
            // Waits up to 30 * 1000 = 30000 ms; a non-OK result throws, and that exception also
            // passes through the catch into nestedException.
            QueryLockResultMessage resultMessage = (QueryLockResultMessage) getClientMessageSender().invoke(
                    queryLockMessage, 30 * 1000);

            if (resultMessage.getResult() != ResultCode.OK.getValue()) {
                throw new TxcException(resultMessage.getResult(), resultMessage.getMsg());
            }
        } catch (Throwable e) {
            throw TxcException.nestedException(e);
        }
    }

    public ITxcLogManager getTxcSqlLogManager() {
        return txcSqlLogManager;
    }
    
    public void setTxcSqlLogManager(ITxcLogManager txcSqlLogManager) {
        this.txcSqlLogManager = txcSqlLogManager;
    }

}
