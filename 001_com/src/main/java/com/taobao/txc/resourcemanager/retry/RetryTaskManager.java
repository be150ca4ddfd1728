package com.taobao.txc.resourcemanager.retry;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.message.BeginRetryBranchResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.resourcemanager.rt.RtResourceManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Records SQL that has to be retried (RT mode): each one becomes a retry branch of its data source
 * on the server, through RtResourceManager. When the global transaction commits, the server sends
 * the branch commit with the SQL back, and TxcLogManager runs it through RtExecutor.retry.
 */
public class RetryTaskManager {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Built eagerly when the class loads, so getInstance needs no locking.
     */
    private static final RetryTaskManager instance = new RetryTaskManager();

    private RetryTaskManager() {
    }

    public static RetryTaskManager getInstance() {
        return instance;
    }

    /**
     * Begins a retry branch for sql on the data source registered under resourceId.
     *
     * @return the server's answer, or null when no retry branch was begun (no effective time in the
     *         context, no server reachable, or the server refused)
     */
    public BeginRetryBranchResultMessage addRetry(String resourceId, String sql) {
        // putIfAbsent keeps any map already there, so servers recorded for this data source are
        // not lost when a second SQL is added.
        ITxcDataSource dataSource = TxcAtomDataSourceHelper.getTxcDataSource(resourceId);
        // checkRtJournel needs the data source's map of servers whose journal row is written.
        TxcAtomDataSourceHelper.getRtServerJournelMap().putIfAbsent(dataSource,
                new ConcurrentHashMap<String, String>());
        BeginRetryBranchResultMessage result = RtResourceManager.getRtResourceManager().beginRtBranch(dataSource,
                sql);
        // A null answer and any code other than OK are treated alike: the caller gets null and
        // must not expect the SQL to run again at commit.
        if (result == null || result.getResult() != ResultCode.OK.getValue()) {
            logger.warn(String.format("retry branch not begun for %s: %s, result:%s", resourceId, sql, result));
            return null;
        }
        logger.info(String.format("retry branch begun for %s: %s", resourceId, sql));
        return result;
    }
}
