/*
 * Begins, commits and rolls back global transactions by sending messages to a coordinator through
 * the injected message sender, keeping nesting counters and the bound xid in the per-thread
 * TxcContext. Begin and commit count nested levels, so only the outermost begin sends a message
 * and only the commit that brings the commit count up to the begin count sends one. The private
 * begin, commit and rollback helpers make the network calls, retrying commit and rollback with 3
 * second pauses. A failed connect during begin lowers that server's weight in RpcClient, and the
 * next successful begin on it restores the weight. The singleton starts a background thread that
 * drains two static id queues into one log line.
 */
package com.taobao.txc.client.api.impl;

import com.taobao.txc.client.api.TxcTransactionManager;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.RollbackOnlyException;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BeginMessage;
import com.taobao.txc.common.message.BeginResultMessage;
import com.taobao.txc.common.message.GlobalCommitMessage;
import com.taobao.txc.common.message.GlobalCommitResultMessage;
import com.taobao.txc.common.message.GlobalRollbackMessage;
import com.taobao.txc.common.message.GlobalRollbackResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.task.TaskParameter;
import com.taobao.txc.resourcemanager.limit.ClientLimitationHelper;
import com.taobao.txc.resourcemanager.mt.service.MtServiceTask;
import com.taobao.txc.resourcemanager.mt.service.MtServiceTaskImpl;
import com.taobao.txc.rpc.api.TxcClientMessageSender;
import com.taobao.txc.rpc.impl.RpcClient;

import java.net.ConnectException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p/>
 * 事务的操作类，包括Begin,Commit,Rollback。将begin，commit，rollback命令发送给TC，
 * 接收begin,commit,rollback命令执行的结果。
 * 
 */
public class TxcTransactionManagerImpl implements TxcTransactionManager {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * 客户端发送信息的组件。
     */
    private TxcClientMessageSender clientMessageSender;

    /**
     * 任务管理器
     */
    private MtServiceTask mtServiceTask;

    /**
     * Xids of begun transactions, queued by the begin helper only when debug logging is off, and
     * drained by the logging thread started in getInstance.
     */
    public static BlockingQueue<String> begunTranIds = new LinkedBlockingQueue<String>();

    /**
     * Transaction ids queued after a successful global commit and drained by the same logging
     * thread; both queues are unbounded.
     */
    public static BlockingQueue<Long> committedTranIds = new LinkedBlockingQueue<Long>();

    /**
     * Server addresses whose logic weight was cut after a connect failure during begin; a later
     * successful begin bound to one of them restores its weight and removes it from this set.
     */
    private static Set<String> decreasedWeightServerSet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * 私有构造函数
     */
    private TxcTransactionManagerImpl() {

    }

    /**
     * 事务属性是线程私有的，所以可以使用单例模式。 使用单例模式，应该保证对象状态的分离——线程相关的对象状态。
     */
    private static TxcTransactionManagerImpl instance = null;

    /**
     * First call creates the instance under the class lock and starts a logging thread that loops
     * forever, waking every 10 ms. Each pass drains both queues into one line, for example begun
     * "a", "b" and committed 7 give "a b begin. \t7 commit finished.".
     */
    public static TxcTransactionManagerImpl getInstance() {
        if (instance == null) {
            synchronized (TxcTransactionManagerImpl.class) {
                if (instance == null) {
                    instance = new TxcTransactionManagerImpl();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            while (true) {
                                if (begunTranIds.size() > 0 || committedTranIds.size() > 0) {
                                    StringBuilder builder = new StringBuilder();
                                    while (!begunTranIds.isEmpty()) {
                                        builder.append(begunTranIds.poll()).append(" ");
                                    }
                                    // The length after the begun ids is kept so the commit suffix
                                    // is added only when at least one committed id was appended
                                    // after it.
                                    int len = builder.length();
                                    if (len > 0)
                                        builder.append("begin. \t");

                                    len = builder.length();
                                    while (!committedTranIds.isEmpty()) {
                                        builder.append(committedTranIds.poll()).append(" ");
                                    }

                                    if (builder.length() > len) {
                                        builder.append("commit finished.");
                                    }

                                    logger.info(builder.toString());
                                }

                                // An interrupt is only printed; the loop keeps running.
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            }
        }
        return instance;
    }

    public TxcClientMessageSender getClientMessageSender() {
        return clientMessageSender;
    }

    /**
     * Must be set before any begin, commit or rollback, because every message goes through this
     * sender and no default is created.
     */
    public void setClientMessageSender(TxcClientMessageSender clientMessageSender) {
        this.clientMessageSender = clientMessageSender;
    }

    public MtServiceTask getMtServiceTask() {
        return mtServiceTask;
    }

    public void setMtServiceTask(MtServiceTask mtServiceTask) {
        this.mtServiceTask = mtServiceTask;
    }

    public void init() {
    }

    @Override
    public void commit() throws TxcException {
        // Five attempts: the do-while decrements before testing, so 5 runs the body for 5, 4, 3, 2
        // and 1.
        commit(5);
    }

    @Override
    public void rollback() throws TxcException {
        // With 0 the rollback loop still sends once, because --0 gives -1 and the test only stops
        // further attempts.
        rollback(0);
    }

    @Override
    public void begin(long timeout) throws TxcException {
        begin(timeout, null, null);
    }
    
    /**
     * Only the outermost level sends a begin message; deeper levels increase the begin counter and
     * log their depth.
     */
    @Override
    public void begin(long timeout, String appname, String txcInst) throws TxcException {
    	// A thread already in the retry model may not start a transaction this way.
    	if (TxcContext.inRetryContext()) {
            throw new TxcException("This transaction has been RT model!", TxcErrCode.TxcTransactionModeError);
        }

        int beginCount = TxcContext.getBeginCount();
       
        if(logger.isDebugEnabled()){
        	logger.debug("beginCount:" + beginCount +  ", commitCount:" + TxcContext.getCommitCount() + 
        			", inTxcTransaction:" + TxcContext.inTxcTransaction());
        }
        
        // A positive begin count with no bound xid means stale counters from an earlier
        // transaction, so counters and the rollback-only flag are reset and this call is treated
        // as a fresh outer begin.
        if (beginCount > 0 && !TxcContext.inTxcTransaction()) {
            logger.warn("beginCount:" + beginCount +  ",commitCount:" + TxcContext.getCommitCount() + " not in transaction.");
            TxcContext.clearReenterCounter();
            if (TxcContext.isRollbackOnly()) {
                TxcContext.setRollbackOnly(false);
            }
            beginCount = 0;
        }

        beginCount++;
        TxcContext.setBegin(beginCount);

        // For example two nested begins set the count to 1 then 2, and only the first reaches the
        // coordinator.
        if (beginCount == 1) {

            // A rollback-only flag left by an earlier transaction must not carry into the new
            // global transaction.
            if (TxcContext.isRollbackOnly()) {
                TxcContext.setRollbackOnly(false);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Trying to begin a new GlobalTransaction");
            }
            _begin(timeout, appname, txcInst);
            if (logger.isDebugEnabled()) {
                logger.debug("New GlobalTransaction XID: " + TxcContext.getCurrentXid());
            }
        } else {// 嵌套事务
            logger.info("nesting transaction, level:" + beginCount + ",xid:" + TxcContext.getCurrentXid());
        }
    }

    /**
     * A rollback-only transaction clears the counters and throws without contacting the
     * coordinator. Otherwise the commit count is increased and the global commit is sent only when
     * it reaches the begin count: after two begins the first commit gives 1 and does nothing, the
     * second gives 2 and commits.
     */
    @Override
    public void commit(int retry) throws TxcException {
        // A transaction marked as rollbackOnly must NOT be committed;
        // an exception is thrown to the client to indicate it.
        if (TxcContext.isRollbackOnly()) {
            TxcContext.clearReenterCounter();
            logger.info("Should NOT commit a transaction(" + TxcContext.getCurrentXid() + ") which has been marked as rollbackOnly.");
            throw new RollbackOnlyException();
        }

        int commitCount = TxcContext.getCommitCount();
        int beginCount = TxcContext.getBeginCount();

        commitCount++;
        TxcContext.setCommitCount(commitCount);
        if (commitCount >= beginCount) {
            // 当前事务层次结束
            TxcContext.clearReenterCounter();
            // Counters are cleared before the call, so a failing commit still leaves the thread
            // ready for a fresh begin.
            if (TxcContext.inTxcTransaction()) {
                _commit(retry);
            }
        }

    }

    /**
     * Counters are cleared whatever the nesting depth, so a rollback at an inner level ends the
     * whole global transaction.
     */
    @Override
    public void rollback(int retry) throws TxcException {
        TxcContext.clearReenterCounter();
        if (TxcContext.inTxcTransaction()) {
            _rollback(retry);
        }
    }

    /**
     * The limitation helper sees the message before it is sent; on any failure the counters are
     * cleared so the next begin starts at level one, and the error goes to the helper's
     * handleException.
     */
    private void _begin(long timeout, String appname, String txcInst) {
        BeginMessage beginMessage = new BeginMessage();
        beginMessage.setTimeout(timeout);
        beginMessage.setAppname(appname);
        beginMessage.setTxcInst(txcInst);

        ClientLimitationHelper.getInstance().handleMessage(beginMessage);
        try {
            _begin(beginMessage);
        } catch (Throwable th) {
            TxcContext.clearReenterCounter();
            ClientLimitationHelper.getInstance().handleException(beginMessage, th);
        }
    }

    /**
     * Sends the begin message with a 30 second timeout; a non-OK result is thrown inside the try,
     * so it goes through the same failure handling as a transport error.
     */
    private void _begin(BeginMessage beginMessage) {
        // 开启分布式事务
        long start = 0;
        if (logger.isDebugEnabled()) {
            start = System.currentTimeMillis();
        }
        BeginResultMessage resultMessage = null;
        try {
            resultMessage = (BeginResultMessage) clientMessageSender.invoke(beginMessage, 30000L);
            if (resultMessage.getResult() != ResultCode.OK.getValue()) {
                throw new TxcException(resultMessage.getResult(), resultMessage.getMsg());
            }

            // The port after the last colon is lowered by 1000 before binding, so "host:9091"
            // becomes "host:8091".
            String nextSvrAddr = resultMessage.getNextSvrAddr();
            int idx = nextSvrAddr.lastIndexOf(":") + 1;
            int port = Integer.parseInt(nextSvrAddr.substring(idx));
            port -= 1000;

            nextSvrAddr = nextSvrAddr.substring(0, idx) + port;

            // Binds the xid and derived address to the calling thread; the commit and rollback
            // helpers later read the xid from here.
            TxcContext.bind(resultMessage.getXid(), nextSvrAddr);

            // The set is checked first without the lock; inside the weight-list lock the remove
            // result ensures only one thread restores the logic weight to the configured value and
            // rebuilds the random address map.
            if (RpcClient.weightRule != null && decreasedWeightServerSet.size() > 0
                    && decreasedWeightServerSet.contains(TxcContext.getCurrentServer())) {
                synchronized (RpcClient.getWeightList()) {
                    boolean b = decreasedWeightServerSet.remove(TxcContext.getCurrentServer());
                    if (b) {
                        String addr = TxcContext.getCurrentServer();
                        for (RpcClient.TxcWeight weight : RpcClient.getWeightList()) {
                            if (!addr.equals(weight.getAddr())) {
                                continue;
                            }

                            weight.setLogicValue(weight.getValue());
                            RpcClient.resetRandomVauleToAddrMap();
                            break;
                        }
                    }
                }
            }

        } catch (Throwable th) {
            // For a connect failure the address is the text after the last "/" of the message;
            // channels to its VIP, if one is configured, and to the address itself are released
            // before its weight is lowered.
            if (RpcClient.weightRule != null && th instanceof ConnectException) {
                String msg = th.getMessage();
                int idx;
                if (msg != null && (idx = msg.lastIndexOf("/")) > 0) {
                    String addr = msg.substring(idx + 1);
                    String vipAddress = TxcConfigHolder.getInstance().lookupVIP(addr);
                    if (vipAddress != null) {
                        RpcClient.getInstance().releaseChannel(null, vipAddress);
                    }

                    RpcClient.getInstance().releaseChannel(null, addr);

                    synchronized (RpcClient.getWeightList()) {
                        for (RpcClient.TxcWeight weight : RpcClient.getWeightList()) {
                            if (!addr.equals(weight.getAddr())) {
                                continue;
                            }

                            // The logic weight is cut to a tenth with a floor of 3, and only when
                            // above 3: 50 becomes 5, 20 becomes 3, and 3 is left alone and not
                            // recorded for restoring.
                            if (weight.getLogicValue() > 3) {
                                int logicWeight = weight.getLogicValue() / 10;
                                if (logicWeight < 3)
                                    logicWeight = 3;

                                weight.setLogicValue(logicWeight);
                                RpcClient.resetRandomVauleToAddrMap();

                                decreasedWeightServerSet.add(addr);
                            }
                            break;
                        }
                    }
                }
            } else if (th instanceof RuntimeException && null != th.getMessage()
                    && th.getMessage().indexOf("java.util.concurrent.TimeoutException") != -1) {
                // For a timeout the address follows the last "ip:" in the message; its channels
                // are released but weights are left unchanged.
                String msg = th.getMessage();
                int idx;
                if (msg != null && (idx = msg.lastIndexOf("ip:")) > 0) {
                    String addr = msg.substring(idx + "ip:".length());
                    String vipAddress = TxcConfigHolder.getInstance().lookupVIP(addr);
                    if (vipAddress != null) {
                        RpcClient.getInstance().releaseChannel(null, vipAddress);
                    }

                    RpcClient.getInstance().releaseChannel(null, addr);
                }
            }

            // Every failure, including a non-OK result, leaves here wrapped as a TxcException.
            throw TxcException.nestedException(th);
        } finally {
            // Runs on both success and failure: with debug on it logs the result and elapsed time;
            // otherwise any result carrying an xid is queued for the logging thread and recorded
            // by the analyze logger.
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
     * Sends the global commit for the bound xid, retrying up to retry times with 3 second pauses,
     * and always unbinds the thread at the end.
     */
    private void _commit(int retry) {
        // 发送全局提交命令给TC，并等待TC的响应，失败时重试。
        GlobalCommitMessage commitMessage = new GlobalCommitMessage();
        // Commit needs a bound xid, since the transaction id sent is taken from it.
        if (TxcContext.getCurrentXid() == null) {
            throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "the thread is not in transaction when invoke commit.");
        }
        commitMessage.setTranId(TxcXID.getTransactionId(TxcContext.getCurrentXid()));
        long start = 0;
        if (logger.isDebugEnabled()) {
            start = System.currentTimeMillis();
        }
        try {
            Exception ex = null;
            GlobalCommitResultMessage resultMessage = null;
            // An OK result records the id and returns at once; the finally block still unbinds.
            do {
                try {
                    resultMessage = (GlobalCommitResultMessage) clientMessageSender.invoke(commitMessage,
                            30000L);
                    if (resultMessage.getResult() == ResultCode.OK.getValue()) {
                        if (logger.isAnalyzeEnabled()) {
                            logger.analyze("tran.end", TxcContext.getCurrentXid(), "commit", resultMessage.getResult(),
                                    "");
                        }
                        committedTranIds.offer(commitMessage.getTranId());
                        return;
                    }

                    String globalCommitResultMsg = resultMessage.getMsg();
                    // The exception thrown for a missing transaction is raised inside the try, so
                    // the catch below logs it, keeps it in ex and the loop still retries.
                    if (globalCommitResultMsg != null && globalCommitResultMsg.contains("doesn't exist")) {
                        throw new TxcException(resultMessage.getResult(), "Transaction " + TxcContext.getCurrentXid()
                                + " Global commit failed since " + globalCommitResultMsg
                                + ". It might already been rolled back.");
                    } else {
                        logger.info("Transaction " + TxcContext.getCurrentXid() + " Global commit will be retried since "
                                + globalCommitResultMsg);
                    }

                    // The pause follows every failed attempt, including the last, so five failures
                    // cost about 15 seconds of sleeping beyond the calls themselves.
                    Thread.sleep(3000);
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
            // A non-OK last received result takes priority over a kept exception; resultMessage
            // still holds the previous response when a later attempt failed before a reply
            // arrived.
            if (resultMessage != null && resultMessage.getResult() != ResultCode.OK.getValue()) {
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.end", TxcContext.getCurrentXid(), "commit", resultMessage.getResult(),
                            resultMessage.getMsg());
                }
                throw new TxcException(resultMessage.getResult(), "transaction " + TxcContext.getCurrentXid()
                        + " Global commit failed. Msg:" + resultMessage.getMsg());
            }
            if (ex != null) {
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.end", TxcContext.getCurrentXid(), "commit",
                            resultMessage != null ? resultMessage.getResult() : ResultCode.SYSTEMERROR.getValue(),
                            ex.getMessage());
                }
                throw new TxcException(ex, "transaction " + TxcContext.getCurrentXid() + " Global commit failed.");
            }
            committedTranIds.offer(commitMessage.getTranId());
        } finally {
            // Unbinding and clearing the full-xid thread-local happen on success and failure
            // alike, so the thread leaves the transaction either way.
            TxcContext.unbind();
            MtServiceTaskImpl.getThreadlocalfullxid().remove();
            if (logger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                logger.debug("invoke global commit message:" + commitMessage + " cost " + (end - start) + " ms.");
            }
        }

    }

    /**
     * Mirrors the commit helper, retrying on non-OK results and exceptions, but with no null-xid
     * check and no special case for a missing transaction.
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
                    resultMessage = (GlobalRollbackResultMessage) clientMessageSender.invoke(rollbackMessage,
                            30000L);
                    // Success returns immediately; the finally block still logs, unbinds and
                    // clears the full-xid thread-local.
                    if (resultMessage.getResult() == ResultCode.OK.getValue()) {
                        if (logger.isAnalyzeEnabled()) {
                            logger.analyze("tran.end", TxcContext.getCurrentXid(), "rollback", resultMessage.getResult(),
                                    "");
                        }
                        return;
                    }
                    Thread.sleep(3000);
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
            // As in commit, a non-OK last result is thrown with the coordinator's own message
            // ahead of any kept exception.
            if (resultMessage != null && resultMessage.getResult() != ResultCode.OK.getValue()) {
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.end", TxcContext.getCurrentXid(), "rollback", resultMessage.getResult(),
                            resultMessage.getMsg());
                }
                throw new TxcException(resultMessage.getResult(), resultMessage.getMsg());
            }
            if (ex != null) {
                if (logger.isAnalyzeEnabled()) {
                    logger.analyze("tran.end", TxcContext.getCurrentXid(), "rollback",
                            resultMessage != null ? resultMessage.getResult() : ResultCode.SYSTEMERROR.getValue(),
                            ex.getMessage());
                }
                throw new TxcException(ex);
            }
        } finally {
            if (logger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                logger.debug("invoke global rollback message:" + rollbackMessage + " cost " + (end - start) + " ms.");
            } else {
                // With debug off every rollback is logged at info level with its result code and
                // message when a reply arrived.
                StringBuilder builder = new StringBuilder("invoke global rollback message:");
                builder.append(rollbackMessage);
                if (resultMessage != null) {
                    builder.append(",result:").append(resultMessage.getResult()).append(",msg:")
                            .append(resultMessage.getMsg());
                }
                logger.info(builder.toString());
            }

            // The thread is unbound after logging so the log can still read the rollback message.
            TxcContext.unbind();
            MtServiceTaskImpl.getThreadlocalfullxid().remove();
        }
    }

    @Override
    public void begin(String usr, long timeout) throws TxcException {
        begin(timeout);
    }

    /**
     * Begins with the parameter's end-time timeout, registers the task with the lazily fetched
     * MtServiceTask, then keeps the parameter in a thread-local that commit(boolean) reads.
     */
    @Override
    public void begin(TaskParameter para) throws TxcException {
        begin(para.getEndTimeTimeout());
        if (mtServiceTask == null) {
            mtServiceTask = MtServiceTaskImpl.getInstance();
        }
        mtServiceTask.task(null, 0L, para.getUdata(), para.getTaskHandlerName());
        MtServiceTaskImpl.getThreadlocaltaskpara().set(para);
    }

    /**
     * Needs the full xid and task parameter thread-locals set by the task begin and task
     * registration; commit() afterwards uses five attempts.
     */
    @Override
    public void commit(boolean sync) throws TxcException {
        String fullXid = (String) MtServiceTaskImpl.getThreadlocalfullxid().get();
        TaskParameter para = (TaskParameter) MtServiceTaskImpl.getThreadlocaltaskpara().get();

        // fullXid 格式为 xid:branchId
        int idx = fullXid.lastIndexOf(":");
        // The full xid is split at its last colon, so "abc:12:345" yields xid "abc:12" and branch
        // 345.
        String xid = fullXid.substring(0, idx);
        long branchId = Long.parseLong(fullXid.substring(idx + 1));
        if (mtServiceTask == null) {
            mtServiceTask = MtServiceTaskImpl.getInstance();
        }
        // With sync set and the handler reporting success, the global transaction is committed and
        // nothing is reported.
        try {
            if (sync && mtServiceTask.runTask(para.getTaskHandlerName(), para.getUdata(), xid, branchId)) {
                // 提交全局事务
                commit();
                return;
            }
        } catch (Exception e) {
            // Any exception here, or sync false, or a false result from runTask, falls through to
            // report the task data with a time of now plus the start-time timeout, then commits.
            logger.info("exec task fail.");
        }

        // 异步
        mtServiceTask
                .getResourceManager()
                .reportUdata(xid, branchId, "task",
                        new Long(Calendar.getInstance().getTimeInMillis() + para.getStartTimeTimeout()).toString(), false);

        // 提交全局事务
        commit();

    }

}
