/*
 * Drives the client side of a global transaction: begin asks a remote coordinator over the
 * RpcClient for an XID and binds it to TxcContext, and commit or rollback send the matching
 * request for that XID and then unbind it. Nested begin and commit calls are counted in
 * TxcContext, so only the outermost begin goes to the network, and only the commit that catches up
 * with the begin count sends a commit. A begin that fails with a connect error or a timeout
 * rewrites the shared route table, and a connect error can also lower the failing node's weight;
 * the address goes into a static set so a later successful begin can restore the weight. XIDs
 * begun and commit IDs finished are queued in static queues that a background
 * TransactionLogFlusher thread drains into the log. setRpcClient must be called on the single
 * instance from getSecretKey before any transaction call.
 */
package com.taobao.txc.client.transaction;

import com.taobao.txc.client.TxcClient;
import com.taobao.txc.common.KeyUtil;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.analyze.Analyzer;
import com.taobao.txc.common.exception.RollbackOnlyException;
import com.taobao.txc.common.exception.TxcErrorCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BeginResponse;
import com.taobao.txc.common.message.ControlMessage;
import com.taobao.txc.common.message.ErrorCode;
import com.taobao.txc.common.message.GlobalCommitRequest;
import com.taobao.txc.common.message.GlobalCommitResponse;
import com.taobao.txc.common.message.GlobalRollbackRequest;
import com.taobao.txc.common.message.GlobalRollbackResponse;
import com.taobao.txc.resourcemanager.throttle.FastFailGuard;
import com.taobao.txc.rpc.client.RpcClient;
import com.taobao.txc.rpc.route.ServerNode;
import com.taobao.txc.rpc.route.TxcContext2;

import java.net.ConnectException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GlobalTransactionManager implements TxcClient {
    static final LoggerWrap logger2 = LoggerInit.logger;

    /**
     * Filled by sendBeginRequest, and only when debug logging is off; the TransactionLogFlusher
     * thread drains it.
     */
    public static BlockingQueue<String> pendingBegins = new LinkedBlockingQueue<String>();
    /**
     * Holds transaction IDs of commits that succeeded in commitGlobal; unbounded, and emptied only
     * by the flusher thread.
     */
    public static BlockingQueue<Long> pendingCommits = new LinkedBlockingQueue<Long>();

    private RpcClient rpcClient2;

    private GlobalTransactionManager() {
    }

    /**
     * Holds addresses whose node weight was cut after a connect failure; a synchronized set so
     * begin threads share it, and an entry is removed once a begin is served by that address
     * again.
     */
    private static Set<String> degradedAddresses = Collections.synchronizedSet(new HashSet<String>());

    public void setRpcClient(RpcClient rpcClient) {
        this.rpcClient2 = rpcClient;
    }

    private static GlobalTransactionManager instance2 = null;

    /**
     * Lazy singleton with double-checked locking; the flusher thread is started once, together
     * with the instance, and never stops.
     */
    public static GlobalTransactionManager getSecretKey() {
        if (null == instance2) {
            synchronized (GlobalTransactionManager.class) {
                if (instance2 == null) {
                    instance2 = new GlobalTransactionManager();
                    new Thread(new TransactionLogFlusher()).start();
                }
            }
        }
        return instance2;
    }

    @Override
    public void getTransactionManager() { // commit
        // Gives up to five commit attempts, 3 s apart, when this call closes the outermost begin.
        commitWithRetry(5); // 发现全局事务，然后去感性提交
    }

    @Override
    public void getAccessKey() {
        // Retry 0 still makes one rollback attempt: the do-while body runs once, retry drops to -1
        // and the loop ends.
        rollbackWithRetry(0);
    }

    @Override
    public void begin(long timeoutMills, String appName, String serverGroup) {
        // Rejects the call up front, before any count changes, when TxcContext reports RT model.
        if (TxcContext.isRtModel()) {
            throw new TxcException("This transaction has been RT model!", TxcErrorCode.TxcTransactionModeError);
        }
        int beginCount = TxcContext.getBeginCount();
        if (logger2.isDebugEnabled2()) {
            logger2.debug("beginCount:" + beginCount + ", commitCount:" + TxcContext.getCommitCount()
                + ", inTxcTransaction:" + TxcContext.inTxcTransaction());
        }
        // 计数残留但已不在事务中，重置状态后重新计数
        if (beginCount > 0 && !TxcContext.inTxcTransaction()) {
            logger2.warn("beginCount:" + beginCount + ",commitCount:" + TxcContext.getCommitCount()
                + " not in transaction.");
            TxcContext.resetState();
            // Also clears a stale rollbackOnly flag left by the abandoned transaction, so the
            // fresh one is not refused at commit.
            if (TxcContext.isRollbackOnly()) {
                TxcContext.setRollbackOnly(false);
            }
            beginCount = 0;
        }
        // Counts nesting: two begins give 1 then 2, and only the call that yields 1 contacts the
        // coordinator.
        TxcContext.setBegin(++beginCount);

        if (beginCount == 1) {
            // The outermost begin starts clean even if an earlier transaction on this thread was
            // marked rollbackOnly.
            if (TxcContext.isRollbackOnly()) {
                TxcContext.setRollbackOnly(false);
            }
            if (logger2.isDebugEnabled2()) {
                logger2.debug("Trying to begin a new GlobalTransaction");
            }
            // 里面包括网络调用
            startGlobalTransaction(timeoutMills, appName, serverGroup);

            if (logger2.isDebugEnabled2()) {
                logger2.debug("New GlobalTransaction XID: " + TxcContext.getCurrentXid());
            }
        } else {
            logger2.info("nesting transaction, level:" + beginCount + ",xid:" + TxcContext.getCurrentXid());
        }
    }

    /**
     * Expects one call per begin: with beginCount 2 the first call raises commitCount to 1 and
     * returns, and the second reaches 2 and, if the thread is still bound to an XID, commits
     * globally. A rollbackOnly mark instead resets state and throws before any count changes.
     */
    public void commitWithRetry(int retry) {
        if (TxcContext.isRollbackOnly()) {
            TxcContext.resetState();
            logger2.info("Should NOT commit a transaction(" + TxcContext.getCurrentXid()
                + ") which has been marked as rollbackOnly.");

            throw new RollbackOnlyException();
        }
        int commitCount = TxcContext.getCommitCount();
        int beginCount = TxcContext.getBeginCount();
        TxcContext.setCommitCount(++commitCount);

        // Uses >= so commits beyond the begin count still take the global commit path, provided an
        // XID is still bound.
        if (commitCount >= beginCount) {
            TxcContext.resetState();

            if (TxcContext.inTxcTransaction()) {
                // 里面是一些网络调用
                // 发现全局事务，然后去感性提交
                commitGlobal(retry);
            }
        }
    }

    public void rollbackWithRetry(int retry) {
        // Resets state before checking for an XID, so rollback does not wait for begin and commit
        // counts to match as commit does.
        TxcContext.resetState();

        if (TxcContext.inTxcTransaction()) {
            // 发现全局事务，然后去事务回滚
            rollbackGlobal(retry);
        }
    }

    public void cleanup() {
    }

    private void startGlobalTransaction(long timeoutMills,
                                        String appName, String serverGroup) {

        ControlMessage request = new ControlMessage();
        request.setTimeout(timeoutMills);
        request.setAppName(appName);
        request.setGroupName(serverGroup);
        // Called outside the try, so anything it throws leaves TxcContext untouched and is not
        // recorded as a failure.
        FastFailGuard.getInstance().checkFastFail(request);
        try {
            // 向TC申请事务id
            sendBeginRequest(request);
        } catch (Throwable throwable) {
            // The context is reset and the failure is rethrown to the caller.
            TxcContext.resetState();
            // Feeds the failure back to the same guard that gated the request.
            FastFailGuard.getInstance().recordFailure(request, throwable);
            throw TxcException.wrap(throwable);
        }
    }

    /**
     * 向TC申请事务id
     */
    private void sendBeginRequest(ControlMessage request) {
        // Captures timing only for debug logging; otherwise start stays 0 and is not read.
        long start = 0L;
        if (logger2.isDebugEnabled2()) {
            start = System.currentTimeMillis();
        }
        BeginResponse response = null;
        try {
            // Blocks up to 30000 ms for the reply; a non-OK code is raised as a TxcException and
            // goes through the same catch as transport errors.
            response = (BeginResponse)rpcClient2.send(request, 30000);
            if (response.getCode() != ErrorCode.OK.getCode()) {
                throw new TxcException(response.getCode(), response.getMessage());
            }
            String addr = response.getAddress();
            // 端口号固定减1000
            int pos = addr.lastIndexOf(":") + 1;
            // For an address ending in ":9091", pos points just past the last colon, port becomes
            // 8091, and the XID is bound to the host part plus "8091".
            int port = Integer.parseInt(addr.substring(pos));
            port = port - 1000;

            // The XID and adjusted address are bound before the degraded-address check, which
            // reads the address back from TxcContext.
            TxcContext.bind(response.getXid(), addr.substring(0, pos) + port);

            // 已降级的地址再次连通后移出降级集合，并保存节点
            if (TxcContext2.routeTable != null && degradedAddresses.size() > 0
                && degradedAddresses.contains(TxcContext.getServerAddress())) {
                // Checks again through remove inside the lock on the node list, so only one thread
                // restores a given address; that node's weight goes back to its limit and the list
                // is saved.
                synchronized (TxcContext2.getServerNodes()) {
                    if (degradedAddresses.remove(TxcContext.getServerAddress())) {
                        String address = TxcContext.getServerAddress();
                        for (ServerNode serverNode : TxcContext2.getServerNodes()) {
                            if (address.equals(serverNode.getAddress())) {
                                serverNode.setWeight(serverNode.getLimit());
                                TxcContext2.saveServerNodes();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Handles only connect failures, and only when a route table exists; the failing
            // address is taken from the message after its last '/', so a message without one, or
            // with it at index 0, changes nothing.
            if (null != TxcContext2.routeTable && t instanceof ConnectException) {
                // 连接失败时才需要处理
                String msg = t.getMessage();
                int pos = 0;

                if (msg != null) {
                    pos = msg.lastIndexOf("/"); // IP冒号端口号
                }

                if (0 < pos) {
                    String xaddr = msg.substring(pos + 1);
                    String nearbyAddress = TxcContext2.getRouteManager().findReplacement(xaddr);

                    if (null != nearbyAddress) {
                        TxcContext2.getRouteManager().updateAddress(null, nearbyAddress);
                    }
                    // 移除掉路由表中对应的这个ip:port
                    TxcContext2.getRouteManager().updateAddress(null, xaddr);

                    // 不可达的ip
                    synchronized (TxcContext2.getServerNodes()) {
                        for (ServerNode serverNode : TxcContext2.getServerNodes()) {
                            if (xaddr.equals(serverNode.getAddress())) {
                                // Degrades only nodes with limit above 3: weight becomes limit/10
                                // but not below 3, so limit 50 gives 5 and limit 20 gives 3; nodes
                                // with limit 3 or less keep their weight and are not added to
                                // degradedAddresses.
                                if (serverNode.getLimit() > 3) {
                                    int tmp = serverNode.getLimit() / 10;
                                    if (tmp < 3) {
                                        tmp = 3;
                                    }
                                    // 调低权重
                                    serverNode.setWeight(tmp);
                                    TxcContext2.saveServerNodes();
                                    // 内存记录方便其他线程使用
                                    degradedAddresses.add(xaddr);
                                }
                                break;
                            }
                        }
                    }
                }
            } else if (t instanceof RuntimeException && null != t.getMessage()
                       && t.getMessage().indexOf("java.util.concurrent.TimeoutException") != -1) {
                // Timeouts arrive as RuntimeExceptions whose message names TimeoutException; the
                // address after the last "ip:" is rerouted the same way, but node weights are left
                // unchanged.
                String msg = t.getMessage();
                int pos = 0;

                if (msg != null) {
                    pos = msg.lastIndexOf("ip:");
                }

                if (0 < pos) {
                    String xaddr = msg.substring(pos + "ip:".length());
                    String nearbyAddress = TxcContext2.getRouteManager().findReplacement(xaddr);

                    if (null != nearbyAddress) {
                        TxcContext2.getRouteManager().updateAddress(null, nearbyAddress);
                    }
                    // 移除掉路由表中对应的这个ip:port
                    TxcContext2.getRouteManager().updateAddress(null, xaddr);
                }
            }

            // Every failure, handled or not, is rethrown wrapped, so startGlobalTransaction can
            // reset the context and record it.
            TxcException txcException = TxcException.wrap(t);
            throw txcException;
        } finally {
            // for online log
            if (logger2.isDebugEnabled2()) {
                long end = System.currentTimeMillis();
                logger2.debug(response + " cost " + (end - start) + " ms.");
            } else if (null != response && null != response.getXid()) {
                String xid = response.getXid();
                pendingBegins.offer(xid);
                if (logger2.isAnalyzeEnabled()) {
                    Analyzer.getInstance().addIndex(xid);
                    logger2.logAnalyze("tran.begin", new Object[] {xid});
                }
            }
        }
    }

    /**
     * 发现全局事务，然后去感性的提交
     */
    private void commitGlobal(int retry) {

        GlobalCommitRequest request = new GlobalCommitRequest();
        // Without a bound XID this throws before the try, so the unbind in its finally is not
        // reached.
        if (null != TxcContext.getCurrentXid()) {
            request.setXid(KeyUtil.toKey(TxcContext.getCurrentXid()));
        } else {
            throw new TxcException(ErrorCode.SYSTEMERROR.getCode(),
                    "the thread is not in transaction when invoke commit.");
        }
        long start = 0L;
        if (logger2.isDebugEnabled2()) {
            start = System.currentTimeMillis();
        }
        try {
            GlobalCommitResponse response = null;
            Exception tmp = null;
            // Each pass sends the request and returns on OK; a non-OK code or an exception sleeps
            // 3 s and tries again, with retry decremented in the finally, so retry 5 means at most
            // five attempts and 1 or less means one.
            do {
                try {
                    response = (GlobalCommitResponse)rpcClient2.send(request, 30000);
                    if (response.getCode() == ErrorCode.OK.getCode()) {
                        if (logger2.isAnalyzeEnabled())
                            logger2.logAnalyze("tran.end", new Object[] {TxcContext.getCurrentXid(), "commit",
                                    response.getCode(), ""});
                        pendingCommits.offer(request.getTransactionId());
                        return;
                    } else {
                        // An interrupt here jumps to the catch below, which records it as the
                        // failure and sleeps again.
                        Thread.sleep(3000);
                        continue;
                    }
                } catch (Exception e) {
                    // response may still hold a reply from an earlier attempt, so its message is
                    // logged with the new exception.
                    if (null != response) {
                        logger2.logErrorWithCause("GlobalCommit error", response.getMessage(), e);
                    } else {
                        logger2.error("GlobalCommit error", e.getMessage());
                    }
                    tmp = e;
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                    }

                } finally {
                    retry--;
                }
            } while (retry > 0);
            // After the last attempt, a non-OK reply takes precedence over any earlier exception
            // in the error raised.
            if (response != null && response.getCode() != ErrorCode.OK.getCode()) {
                if (logger2.isAnalyzeEnabled())
                    logger2.logAnalyze("tran.end", new Object[] {TxcContext.getCurrentXid(), "commit",
                            response.getCode(), response.getMessage()});
                TxcException txcException = new TxcException(response.getCode(), "transaction "
                                                                                + TxcContext.getCurrentXid()
                                                                                + " Global commit failed. Msg:"
                                                                                + response.getMessage());
                throw txcException;
            }
            if (tmp != null) {
                if (logger2.isAnalyzeEnabled())
                    logger2.logAnalyze("tran.end", new Object[] {TxcContext.getCurrentXid(), "commit",
                            null != response ? Integer.valueOf(response.getCode()) : null, tmp.getMessage()});
                // Exception-only failure: the last exception is wrapped, with the XID named in the
                // message.
                TxcException ex = new TxcException(tmp, "transaction " + TxcContext.getCurrentXid()
                                                        + " Global commit failed.");
                throw ex;
            }
            pendingCommits.offer(request.getTransactionId());
        } finally {
            // Unbinds on success and on every failure inside the try, so the thread leaves the
            // transaction whatever the outcome.
            TxcContext.unbind();

            if (logger2.isDebugEnabled2()) {
                long end = System.currentTimeMillis();
                logger2.debug("invoke global commit message:" + request + " cost " + (end - start) + " ms.");
            }
        }
    }

    /**
     * 根据错误回滚全局事务
     */
    private void rollbackGlobal(int retry) {
        GlobalRollbackRequest request = new GlobalRollbackRequest();
        request.setXid(KeyUtil.toKey(TxcContext.getCurrentXid()));
        long start = 0L;
        if (logger2.isDebugEnabled2()) {
            start = System.currentTimeMillis();
        }
        GlobalRollbackResponse response = null;
        try {
            Exception tmp = null;
            // Uses the same retry loop as commitGlobal: OK returns, and anything else sleeps 3 s
            // and retries while retry stays positive, but success is not queued for the flusher.
            do {
                try {
                    response = (GlobalRollbackResponse)rpcClient2.send(request, 30000);
                    if (response.getCode() == ErrorCode.OK.getCode()) {
                        if (logger2.isAnalyzeEnabled())
                            logger2.logAnalyze("tran.end", new Object[] {TxcContext.getCurrentXid(), "rollback",
                                    response.getCode(), ""});
                        return;
                    } else {
                        Thread.sleep(3000);
                        continue;
                    }
                } catch (Exception e) {
                    if (null != response) {
                        logger2.logErrorWithCause("GlobalRollback error", response.getMessage(), e);
                    } else {
                        logger2.error("GlobalRollback error", e.getMessage());
                    }
                    tmp = e;
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                    }
                } finally {
                    retry--;
                }
            } while (retry > 0);
            // Raises a final non-OK reply with the coordinator's own code and message; otherwise
            // an exception from the attempts is wrapped.
            if (response != null && response.getCode() != ErrorCode.OK.getCode()) {
                if (logger2.isAnalyzeEnabled())
                    logger2.logAnalyze("tran.end", new Object[] {TxcContext.getCurrentXid(), "rollback",
                            response.getCode(), response.getMessage()});
                TxcException txcException = new TxcException(response.getCode(), response.getMessage());
                throw txcException;
            }
            if (tmp != null) {
                if (logger2.isAnalyzeEnabled())
                    logger2.logAnalyze("tran.end", new Object[] {TxcContext.getCurrentXid(), "rollback",
                            null != response ? Integer.valueOf(response.getCode()) : null, tmp.getMessage()});
                TxcException ex = new TxcException(tmp);
                throw ex;
            }
        } finally {
            if (logger2.isDebugEnabled2()) {
                long end = System.currentTimeMillis();
                logger2.debug("invoke global rollback message:" + request + " cost " + (end - start) + " ms.");
            } else {
                // Without debug logging every rollback is still logged at info, with the last
                // reply's code and message when one arrived.
                StringBuilder rollbackResult = new StringBuilder("invoke global rollback message:");
                rollbackResult.append(request);
                if (null != response) {
                    rollbackResult.append(",result:").append(response.getCode())
                        .append(",msg:").append(response.getMessage());
                }
                logger2.info(rollbackResult.toString());
            }

            // Unbinding in the finally releases the XID after any outcome, including thrown
            // errors.
            TxcContext.unbind();
        }
    }
}
