/*
 * Client side of a global transaction: it counts nested begin and commit calls per thread through
 * TxcContext, so that only the outermost begin and the matching last commit reach the server.
 * _begin sends a BeginMessage, binds the returned xid and server address to the thread, and on
 * connection failures lowers that server's load-balancing weight in RpcClient, restoring it after
 * a later successful begin. _commit and _rollback send global messages with a retry loop and
 * always unbind the thread context afterwards. Begun xids and committed transaction ids are queued
 * in static queues that a background thread, started with the singleton, drains into batched log
 * lines.
 */
package com.taobao.txc.client.api.impl;

import com.taobao.txc.client.api.TxcTransactionManager;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BeginMessage;
import com.taobao.txc.common.message.BeginResultMessage;
import com.taobao.txc.common.message.GlobalCommitMessage;
import com.taobao.txc.common.message.GlobalCommitResultMessage;
import com.taobao.txc.common.message.GlobalRollbackMessage;
import com.taobao.txc.common.message.GlobalRollbackResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.limit.ClientLimitationHelper;
import com.taobao.txc.rpc.api.TxcClientMessageSender;
import com.taobao.txc.rpc.impl.RpcClient;

import java.net.ConnectException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TxcTransactionManagerImpl implements TxcTransactionManager {

    /**
     * Shared logger; its debug flag also decides whether the begin path queues xids for the
     * console thread or only logs timing.
     */
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Must be set through setClientMessageSender before any begin, commit or rollback, since every
     * global message is sent through it.
     */
    private TxcClientMessageSender clientMessageSender;

    /**
     * Xids of begun transactions, filled by _begin and emptied by the logging thread started in
     * getInstance.
     */
    public static BlockingQueue<String> begunTranIds = new LinkedBlockingQueue<String>();
    /**
     * Transaction ids of committed transactions, filled by _commit and emptied by the same logging
     * thread.
     */
    public static BlockingQueue<Long> committedTranIds = new LinkedBlockingQueue<Long>();

    /**
     * Server addresses whose logic weight was lowered after a ConnectException; a later successful
     * begin on such a server removes it and restores its weight. Shared by all threads, so it is a
     * synchronized set.
     */
    private static Set<String> decreasedWeightServerSet = Collections
                                                                    .synchronizedSet(new HashSet<String>());

    private static TxcTransactionManagerImpl instance = null;

    private TxcTransactionManagerImpl() {
    }

    /**
     * Lazy double-checked creation; the first caller also starts the logging thread, so only one
     * such thread is started per class loader.
     */
    public static TxcTransactionManagerImpl getInstance() {
        if (instance == null) {
            synchronized (TxcTransactionManagerImpl.class) {
                if (instance == null) {
                    instance = new TxcTransactionManagerImpl();
                    // Polls every 10 ms and writes one info line per batch, e.g. begun xids a and
                    // b with committed id 7 give "a b begin. \t7 commit finished.". The loop never
                    // ends, and an interrupt during sleep is only printed.
                    Thread beginConsoleLogThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            do {
                                if (begunTranIds.size() > 0 || committedTranIds.size() > 0) {
                                    StringBuilder builder = new StringBuilder();
                                    while (!begunTranIds.isEmpty()) {
                                        builder.append(begunTranIds.poll()).append(" ");
                                    }
                                    int len = builder.length();
                                    if (len > 0) {
                                        builder.append("begin. \t");
                                    }

                                    // Remembers the length after the begin part so the commit
                                    // suffix is added only if at least one committed id followed.
                                    len = builder.length();
                                    while (!committedTranIds.isEmpty()) {
                                        builder.append(committedTranIds.poll()).append(" ");
                                    }
                                    if (builder.length() > len) {
                                        builder.append("commit finished.");
                                    }

                                    logger.info(builder.toString());

                                }

                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } while (true);

                        }
                    });
                    beginConsoleLogThread.start();
                }
            }
        }
        return instance;
    }

    public void setClientMessageSender(TxcClientMessageSender clientMessageSender) {
        this.clientMessageSender = clientMessageSender;
    }

    @Override
    public void commit() throws TxcException {
        // Default commit makes up to five attempts.
        commit(5);
    }

    @Override
    public void rollback() throws TxcException {
        // Passing 0 still makes exactly one attempt, because the do-while runs once and --retry
        // gives -1, which ends the loop.
        rollback(0);
    }

    @Override
    public void begin(long timeout, String appname, String txcInst) throws TxcException {
        // A thread already in the retry-mode context cannot start this kind of transaction.
        if (TxcContext.inRetryContext()) {
            throw new TxcException("This transaction has been RT model!",
                TxcErrCode.TxcTransactionModeError);
        }
        int beginCount = TxcContext.getBeginCount();
        // A positive begin count without a bound transaction is leftover state from an earlier
        // run, so both counters are reset before counting this begin.
        if (beginCount > 0 && !TxcContext.inTxcTransaction()) {
            logger.warn("beginCount:" + beginCount + ",commitCount:" + TxcContext.getCommitCount()
                        + " not in transaction.");
            beginCount = 0;
            TxcContext.setCommitCount(0);
        }
        TxcContext.setBegin(++beginCount);
        // Only the outermost begin contacts the server; inner begins just raise the nesting level
        // and join the current xid.
        if (beginCount == 1) {
            _begin(timeout, appname, txcInst);
        } else {
            logger.info("nesting transaction, level:" + beginCount + ",xid:"
                        + TxcContext.getCurrentXid());
        }

    }

    /**
     * Each commit raises the commit count, and the global commit is sent only once it reaches the
     * begin count. Example: two nested begins give count 2, the first commit makes 1 and does
     * nothing, the second makes 2 and commits.
     */
    public void commit(int retry) throws TxcException {
        int commitCount = TxcContext.getCommitCount();
        int beginCount = TxcContext.getBeginCount();
        TxcContext.setCommitCount(++commitCount);
        if (commitCount >= beginCount) {
            TxcContext.clearReenterCounter();
            if (TxcContext.inTxcTransaction()) {
                _commit(retry);
            }
        }

    }

    /**
     * Unlike commit, rollback ignores the nesting level: it clears both counters and rolls back
     * the whole global transaction at once.
     */
    public void rollback(int retry) throws TxcException {
        TxcContext.clearReenterCounter();
        if (TxcContext.inTxcTransaction()) {
            _rollback(retry);
        }
    }

    private void _begin(long timeout, String appname, String txcInst) {
        BeginMessage beginMessage = new BeginMessage();
        beginMessage.setTimeout(timeout);
        beginMessage.setAppname(appname);
        beginMessage.setTxcInst(txcInst);
        // The limitation helper sees the message before it is sent; any failure is handed to its
        // handleException after the counters are cleared, so a failed begin does not leave this
        // thread at nesting level one.
        ClientLimitationHelper.getInstance().handleMessage(beginMessage);
        try {
            _begin(beginMessage);
        } catch (Throwable th) {
            TxcContext.clearReenterCounter();
            ClientLimitationHelper.getInstance().handleException(beginMessage, th);
        }

    }

    /**
     * Sends the begin with a 30-second timeout and binds the xid on success; on failure it adjusts
     * channels and weights before rethrowing the error wrapped by TxcException.nestedException.
     */
    private void _begin(BeginMessage beginMessage) {
        long start = 0;
        if (logger.isDebugEnabled()) {
            start = System.currentTimeMillis();
        }
        BeginResultMessage resultMessage = null;
        try {
            resultMessage = (BeginResultMessage) clientMessageSender
                .invoke(beginMessage, 30000);
            if (resultMessage.getResult() == ResultCode.OK.getValue()) {
                String nextSvrAddr = resultMessage.getNextSvrAddr();
                int idx = nextSvrAddr.lastIndexOf(":") + 1;
                int port = Integer.parseInt(nextSvrAddr.substring(idx)) - 1000;

                TxcContext.bind(resultMessage.getXid(), nextSvrAddr.substring(0, idx) + port);

                //recovery weight of server.
                if (RpcClient.weightRule != null && decreasedWeightServerSet.size() > 0
                    && decreasedWeightServerSet.contains(TxcContext.getCurrentServer())) {
                    // The lock on the weight list guards both the set removal and the weight
                    // update, so only the thread whose remove succeeds restores the configured
                    // weight and rebuilds the random map.
                    synchronized (RpcClient.getWeightList()) {
                        boolean b = decreasedWeightServerSet.remove(TxcContext.getCurrentServer());
                        if (b) {
                            String addr = TxcContext.getCurrentServer();
                            for (RpcClient.TxcWeight weight : RpcClient.getWeightList()) {
                                if (addr.equals(weight.getAddr())) {
                                    weight.setLogicValue(weight.getValue());
                                    RpcClient.resetRandomVauleToAddrMap();
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // A non-OK result becomes a TxcException carrying the server result code; it
                // passes through the catch below, where it matches neither branch and is only
                // rethrown.
                throw new TxcException(resultMessage.getResult(), resultMessage.getMsg());
            }
        } catch (Throwable th) {
            // For a connection failure the address is taken from the text after the last "/" in
            // the exception message; an index of 0 or -1 skips the handling.
            if (RpcClient.weightRule != null && th instanceof ConnectException) {
                String msg = th.getMessage();
                int idx = -1;
                if (msg != null) {
                    idx = msg.lastIndexOf("/");
                    if (idx > 0) {
                        String addr = msg.substring(idx + 1);

                        //release the VIP
                        String vipAddress = RpcClient.getInstance().findVip(addr);
                        if (vipAddress != null) {
                            RpcClient.getInstance().releaseChannel(null, vipAddress);
                        }

                        //release the server
                        RpcClient.getInstance().releaseChannel(null, addr);
                        // Lowers the logic weight to a tenth, never below 3, and only if it is
                        // above 3. Examples: 100 becomes 10, 20 becomes 3 by the floor, and 3 is
                        // left unchanged and not recorded in the set.
                        synchronized (RpcClient.getWeightList()) {
                            for (RpcClient.TxcWeight weight : RpcClient.getWeightList()) {
                                if (addr.equals(weight.getAddr())) {
                                    if (weight.getLogicValue() > 3) {
                                        int logicWeight = weight.getLogicValue() / 10;
                                        if (logicWeight < 3) {
                                            logicWeight = 3;
                                        }
                                        weight.setLogicValue(logicWeight);
                                        RpcClient.resetRandomVauleToAddrMap();

                                        decreasedWeightServerSet.add(addr);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

            } else if (th instanceof RuntimeException) {
                // A timeout is detected by the TimeoutException class name in the message text;
                // the address after the last "ip:" has its VIP and server channels released, but
                // its weight is not changed.
                if (th.getMessage() != null
                    && th.getMessage().indexOf("java.util.concurrent.TimeoutException") != -1) {
                    String msg = th.getMessage();
                    int idx = -1;
                    if (msg != null) {
                        idx = msg.lastIndexOf("ip:");
                        if (idx > 0) {
                            String addr = msg.substring(idx + 3);

                            //release the VIP
                            String vipAddress = RpcClient.getInstance().findVip(addr);
                            if (vipAddress != null) {
                                RpcClient.getInstance().releaseChannel(null, vipAddress);
                            }

                            //release the server
                            RpcClient.getInstance().releaseChannel(null, addr);
                        }
                    }
                }
            }

            throw TxcException.nestedException(th);
        } finally {
            // With debug on only the timing is logged and the xid is not queued, so the console
            // thread's begin lines appear only when debug is off.
            if (logger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                logger.debug(resultMessage + " cost " + (end - start) + " ms.");
            } else {
                if (resultMessage != null && resultMessage.getXid() != null) {
                    String xid = resultMessage.getXid();
                    begunTranIds.offer(xid);
                    if (logger.isAnalyzeEnabled()) {
                        AnalyzeLogger.getInstance().begin(xid);
                        logger.analyze("tran.begin", xid);
                    }
                }
            }
        }
    }

    /**
     * The thread must already hold an xid; the transaction id sent to the server is derived from
     * it by TxcXID.
     */
    private void _commit(int retry) {
        GlobalCommitMessage commitMessage = new GlobalCommitMessage();
        if (TxcContext.getCurrentXid() == null) {
            throw new TxcException(ResultCode.SYSTEMERROR.getValue(),
                "the thread is not in transaction when invoke commit.");
        }
        commitMessage.setTranId(TxcXID.getTransactionId(TxcContext.getCurrentXid()));
        long start = 0;
        if (logger.isDebugEnabled()) {
            start = System.currentTimeMillis();
        }
        try {
            GlobalCommitResultMessage resultMessage = null;
            Exception ex = null;
            // Makes at most retry attempts, waiting 3 seconds after each non-OK result or
            // exception. An interrupt during the wait after a non-OK result is caught by the inner
            // handler and recorded like any other failure.
            do {
                try {
                    resultMessage = (GlobalCommitResultMessage) clientMessageSender.invoke(
                        commitMessage, 30000);
                    if (resultMessage.getResult() == ResultCode.OK.getValue()) {
                        if (logger.isAnalyzeEnabled()) {
                            logger.analyze("tran.end", "{}|commit|{}|",
                                TxcContext.getCurrentXid(), resultMessage.getResult());
                        }
                        // Only a successful commit is queued for the logging thread and analyze
                        // log.
                        committedTranIds.offer(commitMessage.getTranId());
                        return;
                    } else {
                        Thread.sleep(3000);
                    }

                } catch (Exception e) {
                    if (resultMessage != null) {
                        logger.error("GlobalCommit error", resultMessage.getMsg(), e);
                    } else {
                        logger.error("GlobalCommit error", e.getMessage());
                    }
                    ex = e;
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                    }
                }
            } while (--retry > 0);
            // After the loop, if no exception was recorded the commit is treated as done;
            // otherwise the last exception is wrapped. A final non-OK result instead throws with
            // the server's result code and message.
            if (resultMessage == null || resultMessage.getResult() == ResultCode.OK.getValue()) {
                if (ex == null) {
                    committedTranIds.offer(commitMessage.getTranId());
                    return;
                }
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.end", "{}|commit|{}|{}", TxcContext.getCurrentXid(),
                        resultMessage != null ? resultMessage.getResult() : null, ex.getMessage());
                }
                throw new TxcException(ex, "transaction " + TxcContext.getCurrentXid()
                                           + " Global commit failed.");
            } else {
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.end", "{}|commit|{}|{}", TxcContext.getCurrentXid(),
                        resultMessage.getResult(), resultMessage.getMsg());
                }
                throw new TxcException(resultMessage.getResult(), "transaction "
                                                                  + TxcContext.getCurrentXid()
                                                                  + " Global commit failed. Msg:"
                                                                  + resultMessage.getMsg());
            }
        } finally {
            // The thread context is unbound on every exit, success or failure, so the thread
            // leaves the transaction even when commit throws.
            TxcContext.unbind();
            if (logger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                logger.debug("invoke global commit message:" + commitMessage + " cost "
                             + (end - start) + " ms.");
            }
        }
    }

    /**
     * Same retry shape as _commit but without the missing-xid check, and nothing is queued for the
     * logging thread.
     */
    private void _rollback(int retry) {
        GlobalRollbackMessage rollbackMessage = new GlobalRollbackMessage();
        rollbackMessage.setTranId(TxcXID.getTransactionId(TxcContext.getCurrentXid()));
        long start = 0;
        if (logger.isDebugEnabled()) {
            start = System.currentTimeMillis();
        }
        GlobalRollbackResultMessage resultMessage = null;
        try {
            Exception ex = null;
            do {
                try {
                    resultMessage = (GlobalRollbackResultMessage) clientMessageSender.invoke(
                        rollbackMessage, 30000);
                    if (resultMessage.getResult() == ResultCode.OK.getValue()) {
                        if (logger.isAnalyzeEnabled()) {
                            logger.analyze("tran.end", "{}|rollback|{}|", TxcContext.getCurrentXid(),
                                resultMessage.getResult());
                        }
                        return;
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e) {
                    if (resultMessage != null) {
                        logger.error("GlobalRollback error", resultMessage.getMsg(), e);
                    } else {
                        logger.error("GlobalRollback error", e.getMessage());
                    }

                    ex = e;
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                    }
                }
            } while (--retry > 0);
            if (resultMessage == null || resultMessage.getResult() == ResultCode.OK.getValue()) {
                if (ex == null) {
                    return;
                }
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.end", "{}|rollback|{}|{}", TxcContext.getCurrentXid(),
                        resultMessage != null ? resultMessage.getResult() : null, ex.getMessage());
                }
                // The last recorded exception is rethrown wrapped, without the xid in the message.
                throw new TxcException(ex);
            } else {
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.end", "{}|rollback|{}|{}", TxcContext.getCurrentXid(),
                        resultMessage.getResult(), resultMessage.getMsg());
                }
                throw new TxcException(resultMessage.getResult(), resultMessage.getMsg());
            }

        } finally {
            if (logger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                logger.debug("invoke global rollback message:" + rollbackMessage + " cost "
                             + (end - start) + " ms.");
            } else {
                // Without debug every rollback, successful or not, is still logged at info level
                // together with the last result code and message if one arrived.
                StringBuilder builder = new StringBuilder("invoke global rollback message:");
                builder.append(rollbackMessage);
                if (resultMessage != null) {
                    builder.append(",result:").append(resultMessage.getResult()).append(",msg:")
                        .append(resultMessage.getMsg());
                }
                logger.info(builder.toString());
            }
            // Unbinding comes last, after the log line, so the xid is still bound while the final
            // analyze and info lines are written.
            TxcContext.unbind();
        }
    }

    public void init() {
    }
}
