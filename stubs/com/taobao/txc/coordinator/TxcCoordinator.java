/*
 * Stand-in for the TXC transaction coordinator (the "txc server" the client's RpcClient,
 * RmRpcClient and MtRmRpcClient connect to), which is not served. It speaks the client's own
 * codec and message classes (com.taobao.txc.rpc.impl.TxcMessageCodec, com.taobao.txc.common.message)
 * on 127.0.0.1 and does only this: begin gives an XID; branch register gives a branch id and
 * refuses a row lock another live XID holds; status reports are kept; global commit / rollback
 * sends branch commit / rollback to the client that registered each branch and answers with the
 * outcome; lock queries answer from its lock table. It prints each XID and its outcome. A retry
 * (RT) branch is a transaction of its own: begun with its SQL, then committed by sending the branch
 * commit with that SQL to the client that asked, again while the client fails, until the branch's
 * effective time has passed.
 *
 * Run: java -cp <classpath> com.taobao.txc.coordinator.TxcCoordinator [port]   (default 8091)
 */
package com.taobao.txc.coordinator;

import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.message.BeginMessage;
import com.taobao.txc.common.message.BeginResultMessage;
import com.taobao.txc.common.message.BeginRetryBranchMessage;
import com.taobao.txc.common.message.BeginRetryBranchResultMessage;
import com.taobao.txc.common.message.BranchCommitMessage;
import com.taobao.txc.common.message.BranchRollbackMessage;
import com.taobao.txc.common.message.GlobalCommitMessage;
import com.taobao.txc.common.message.GlobalCommitResultMessage;
import com.taobao.txc.common.message.GlobalRollbackMessage;
import com.taobao.txc.common.message.GlobalRollbackResultMessage;
import com.taobao.txc.common.message.QueryLockMessage;
import com.taobao.txc.common.message.QueryLockResultMessage;
import com.taobao.txc.common.message.RegisterMessage;
import com.taobao.txc.common.message.RegisterResultMessage;
import com.taobao.txc.common.message.ReportStatusMessage;
import com.taobao.txc.common.message.ReportStatusResultMessage;
import com.taobao.txc.common.message.ReportUdataMessage;
import com.taobao.txc.common.message.ReportUdataResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.message.ResultMessage;
import com.taobao.txc.common.message.TxcMergeMessage;
import com.taobao.txc.common.message.TxcMergeResultMessage;
import com.taobao.txc.common.message.TxcMessage;
import com.taobao.txc.common.util.version.VersionUtil;
import com.taobao.txc.rpc.impl.HeartbeatMessage;
import com.taobao.txc.rpc.impl.MessageFuture;
import com.taobao.txc.rpc.impl.RegisterRmMessage;
import com.taobao.txc.rpc.impl.RegisterRmResultMessage;
import com.taobao.txc.rpc.impl.RpcMessage;
import com.taobao.txc.rpc.impl.TxcMessageCodec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@ChannelHandler.Sharable
public class TxcCoordinator extends ChannelInboundHandlerAdapter {
    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 8091;
    public static final String COMMITTED = "COMMITTED";
    public static final String ROLLBACKED = "ROLLBACKED";
    private static final long BRANCH_TIMEOUT_MS = 30000;
    private static final long REPORT_WAIT_MS = 5000;
    /** pause before each branch commit of a retry branch */
    private static final long RETRY_INTERVAL_MS = 1000;

    private final int port;
    private final String address;
    private final AtomicLong tranIdGenerator = new AtomicLong(System.currentTimeMillis() % 100000 * 1000);
    // branch ids key the undo-log rows in the business databases: unique across restarts
    private final AtomicLong branchIdGenerator = new AtomicLong(System.currentTimeMillis() * 1000);
    private final AtomicLong requestIdGenerator = new AtomicLong(0);
    private final Map<Long, GlobalTx> transactions = new ConcurrentHashMap<Long, GlobalTx>();
    /** row lock ("RESOURCE^TABLE^PK") to the tranId holding it */
    private final Map<String, Long> lockTable = new ConcurrentHashMap<String, Long>();
    private final Map<Long, MessageFuture> futures = new ConcurrentHashMap<Long, MessageFuture>();
    private final Map<String, String> outcomes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private NioEventLoopGroup bossGroup;
    private NioEventLoopGroup workerGroup;
    private Channel serverChannel;

    /** a global transaction and its branches in registration order */
    private static class GlobalTx {
        final long tranId;
        final String xid;
        final List<Branch> branches = Collections.synchronizedList(new ArrayList<Branch>());
        volatile String status = "BEGIN";

        GlobalTx(long tranId, String xid) {
            this.tranId = tranId;
            this.xid = xid;
        }
    }

    private static class Branch {
        final long branchId;
        final String resource;
        final byte commitMode;
        final Channel channel;
        final List<String> locks = new ArrayList<String>();
        volatile Boolean reportedSuccess;
        volatile String udata;
        /** the SQL of a retry (RT) branch, null for other branches */
        volatile String retrySql;

        Branch(long branchId, String resource, byte commitMode, Channel channel) {
            this.branchId = branchId;
            this.resource = resource;
            this.commitMode = commitMode;
            this.channel = channel;
        }
    }

    public TxcCoordinator(int port) {
        this.port = port;
        this.address = HOST + ":" + port;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        TxcCoordinator coordinator = start(port);
        System.out.println("txc coordinator stand-in listening on " + coordinator.address);
        coordinator.serverChannel.closeFuture().sync();
    }

    /**
     * Starts a stand-in on 127.0.0.1:port and returns once it listens.
     */
    public static TxcCoordinator start(int port) throws InterruptedException {
        TxcCoordinator coordinator = new TxcCoordinator(port);
        coordinator.bind();
        return coordinator;
    }

    private void bind() throws InterruptedException {
        TxcXID.setIpAddress(HOST);
        TxcXID.setPort(port);
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup(2);
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new TxcMessageCodec(), TxcCoordinator.this);
                    }
                });
        serverChannel = b.bind(HOST, port).sync().channel();
    }

    public int getPort() {
        return port;
    }

    /**
     * Outcome of a finished transaction (COMMITTED, ROLLBACKED, or a failure text), null otherwise.
     */
    public String getOutcome(String xid) {
        return outcomes.get(xid);
    }

    /**
     * Every finished XID with its outcome, in the order they finished.
     */
    public Map<String, String> getOutcomes() {
        synchronized (outcomes) {
            return new LinkedHashMap<String, String>(outcomes);
        }
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) {
        final RpcMessage rpcMessage = (RpcMessage) msg;
        if (rpcMessage.getBody() instanceof HeartbeatMessage) {
            if (((HeartbeatMessage) rpcMessage.getBody()).isPing()) {
                ctx.writeAndFlush(new RpcMessage(rpcMessage.getId(), false, HeartbeatMessage.PONG));
            }
            return;
        }
        if (!rpcMessage.isRequest()) {
            MessageFuture future = futures.remove(rpcMessage.getId());
            if (future != null) {
                future.setResultMessage(rpcMessage.getBody());
            }
            return;
        }
        // handled off the io thread: a global commit waits for branch answers on other channels
        workers.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = handle(ctx.channel(), rpcMessage.getBody());
                } catch (Throwable th) {
                    th.printStackTrace();
                    return;
                }
                if (result != null) {
                    ctx.writeAndFlush(new RpcMessage(rpcMessage.getId(), false, result));
                }
            }
        });
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        System.err.println("channel " + ctx.channel() + " error: " + cause);
        ctx.close();
    }

    private Object handle(Channel channel, Object body) {
        if (body instanceof TxcMergeMessage) {
            TxcMergeMessage merge = (TxcMergeMessage) body;
            TxcMessage[] results = new TxcMessage[merge.msgs.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = (TxcMessage) handle(channel, merge.msgs.get(i));
            }
            TxcMergeResultMessage mergeResult = new TxcMergeResultMessage();
            mergeResult.setMsgs(results);
            return mergeResult;
        } else if (body instanceof RegisterRmMessage) {
            RegisterRmResultMessage result = new RegisterRmResultMessage();
            result.setResult(true);
            result.setVersion(VersionUtil.getVersion());
            return result;
        } else if (body instanceof BeginMessage) {
            return begin((BeginMessage) body);
        } else if (body instanceof RegisterMessage) {
            return register(channel, (RegisterMessage) body);
        } else if (body instanceof ReportStatusMessage) {
            return reportStatus((ReportStatusMessage) body);
        } else if (body instanceof ReportUdataMessage) {
            return reportUdata((ReportUdataMessage) body);
        } else if (body instanceof QueryLockMessage) {
            return queryLock((QueryLockMessage) body);
        } else if (body instanceof GlobalCommitMessage) {
            return globalCommit(((GlobalCommitMessage) body).getTranId());
        } else if (body instanceof GlobalRollbackMessage) {
            return globalRollback(((GlobalRollbackMessage) body).getTranId());
        } else if (body instanceof BeginRetryBranchMessage) {
            return beginRetryBranch(channel, (BeginRetryBranchMessage) body);
        }
        System.err.println("not handled: " + body);
        return null;
    }

    private BeginResultMessage begin(BeginMessage msg) {
        long tranId = tranIdGenerator.incrementAndGet();
        String xid = TxcXID.generateXID(tranId);
        transactions.put(tranId, new GlobalTx(tranId, xid));
        System.out.println(xid + " BEGIN " + msg.getAppname() + " " + msg.getTxcInst());
        BeginResultMessage result = new BeginResultMessage();
        result.setResult(ResultCode.OK.getValue());
        result.setXid(xid);
        // the client takes 1000 off the port it is given
        result.setNextSvrAddr(HOST + ":" + (port + 1000));
        return result;
    }

    /**
     * Begins a retry branch in a transaction of its own and answers with its XID and branch id;
     * the branch is committed on a worker (see commitRetryBranch).
     */
    private BeginRetryBranchResultMessage beginRetryBranch(Channel channel, BeginRetryBranchMessage msg) {
        long tranId = tranIdGenerator.incrementAndGet();
        final GlobalTx tx = new GlobalTx(tranId, TxcXID.generateXID(tranId));
        final Branch branch = new Branch(branchIdGenerator.incrementAndGet(), msg.getDbName(), msg.getCommitMode(), channel);
        branch.retrySql = msg.getSql();
        tx.branches.add(branch);
        tx.status = "COMMITTING";
        transactions.put(tranId, tx);
        final long deadline = System.currentTimeMillis() + msg.getEffectiveTime();
        System.out.println(tx.xid + " BEGIN RETRY " + msg.getDbName() + " " + msg.getSql());
        workers.execute(new Runnable() {
            @Override
            public void run() {
                commitRetryBranch(tx, branch, deadline);
            }
        });
        BeginRetryBranchResultMessage result = new BeginRetryBranchResultMessage();
        result.setResult(ResultCode.OK.getValue());
        result.setXid(tx.xid);
        result.setBranchId(branch.branchId);
        return result;
    }

    /**
     * Sends the branch commit with the retry SQL, after a pause, until the client answers OK or
     * the effective time has passed (at least once).
     */
    private void commitRetryBranch(GlobalTx tx, Branch branch, long deadline) {
        String error;
        do {
            try {
                Thread.sleep(RETRY_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            BranchCommitMessage commit = new BranchCommitMessage();
            commit.setServerAddr(address);
            commit.setTranIds(Collections.singletonList(tx.tranId));
            commit.setBranchIds(Collections.singletonList(branch.branchId));
            commit.setDbName(branch.resource);
            commit.setCommitMode(branch.commitMode);
            commit.setRetrySql(branch.retrySql);
            error = sendToBranch(branch, commit);
        } while (error != null && System.currentTimeMillis() < deadline);
        finish(tx, error == null ? COMMITTED : "retry branch " + branch.branchId + " commit failed: " + error,
                new GlobalCommitResultMessage());
    }

    private RegisterResultMessage register(Channel channel, RegisterMessage msg) {
        RegisterResultMessage result = new RegisterResultMessage();
        result.setTranId(msg.getTranId());
        GlobalTx tx = liveTransaction(msg.getTranId());
        if (tx == null) {
            return fail(result, "transaction " + msg.getTranId() + " doesn't exist or has finished");
        }
        List<String> locks = toLocks(msg.getKey(), msg.getBusinessKey());
        Branch branch = new Branch(branchIdGenerator.incrementAndGet(), msg.getKey(), msg.getCommitMode(), channel);
        synchronized (lockTable) {
            String held = findConflict(locks, tx.tranId);
            if (held != null) {
                return fail(result, "get local lock failed, " + held + " is locked by another transaction");
            }
            for (String lock : locks) {
                lockTable.put(lock, tx.tranId);
                branch.locks.add(lock);
            }
        }
        tx.branches.add(branch);
        result.setResult(ResultCode.OK.getValue());
        result.setBranchId(branch.branchId);
        return result;
    }

    private ReportStatusResultMessage reportStatus(ReportStatusMessage msg) {
        ReportStatusResultMessage result = new ReportStatusResultMessage();
        Branch branch = findBranch(msg.getTranId(), msg.getBranchId());
        if (branch == null) {
            result.setResult(ResultCode.LOGICERROR.getValue());
            result.setMsg("branch " + msg.getTranId() + ":" + msg.getBranchId() + " doesn't exist");
            return result;
        }
        branch.reportedSuccess = msg.isSuccess();
        // udata sent with the status (an MT branch's try result) goes back with commit / rollback
        if (msg.getUdata() != null) {
            branch.udata = msg.getUdata();
        }
        result.setResult(ResultCode.OK.getValue());
        return result;
    }

    private ReportUdataResultMessage reportUdata(ReportUdataMessage msg) {
        ReportUdataResultMessage result = new ReportUdataResultMessage();
        Branch branch = findBranch(msg.getTranId(), msg.getBranchId());
        if (branch == null) {
            result.setResult(ResultCode.LOGICERROR.getValue());
            result.setMsg("branch " + msg.getTranId() + ":" + msg.getBranchId() + " doesn't exist");
            return result;
        }
        branch.udata = msg.getUdata();
        result.setResult(ResultCode.OK.getValue());
        return result;
    }

    private QueryLockResultMessage queryLock(QueryLockMessage msg) {
        QueryLockResultMessage result = new QueryLockResultMessage();
        String held;
        synchronized (lockTable) {
            held = findConflict(toLocks(msg.getKey(), msg.getBusinessKey()), msg.getTranId());
        }
        if (held != null) {
            result.setResult(ResultCode.LOGICERROR.getValue());
            result.setMsg("query lock failed, " + held + " is locked by another transaction");
        } else {
            result.setResult(ResultCode.OK.getValue());
        }
        return result;
    }

    private GlobalCommitResultMessage globalCommit(long tranId) {
        GlobalCommitResultMessage result = new GlobalCommitResultMessage();
        result.setTranId(tranId);
        GlobalTx tx = liveTransaction(tranId);
        if (tx == null) {
            return fail(result, "transaction " + tranId + " doesn't exist or has finished");
        }
        tx.status = "COMMITTING";
        String failure = null;
        long reportDeadline = System.currentTimeMillis() + REPORT_WAIT_MS;
        for (Branch branch : snapshot(tx)) {
            awaitReport(branch, reportDeadline);
            BranchCommitMessage commit = new BranchCommitMessage();
            commit.setServerAddr(address);
            commit.setTranIds(Collections.singletonList(tx.tranId));
            commit.setBranchIds(Collections.singletonList(branch.branchId));
            commit.setDbName(branch.resource);
            commit.setUdata(branch.udata);
            commit.setCommitMode(branch.commitMode);
            String error = sendToBranch(branch, commit);
            if (error != null && failure == null) {
                failure = "branch " + branch.branchId + " commit failed: " + error;
            }
        }
        return finish(tx, failure == null ? COMMITTED : failure, result);
    }

    private GlobalRollbackResultMessage globalRollback(long tranId) {
        GlobalRollbackResultMessage result = new GlobalRollbackResultMessage();
        result.setTranId(tranId);
        GlobalTx tx = liveTransaction(tranId);
        if (tx == null) {
            return fail(result, "transaction " + tranId + " doesn't exist or has finished");
        }
        tx.status = "ROLLBACKING";
        String failure = null;
        List<Branch> branches = snapshot(tx);
        Collections.reverse(branches);
        long reportDeadline = System.currentTimeMillis() + REPORT_WAIT_MS;
        for (Branch branch : branches) {
            awaitReport(branch, reportDeadline);
            BranchRollbackMessage rollback = new BranchRollbackMessage();
            rollback.setServerAddr(address);
            rollback.setTranId(tx.tranId);
            rollback.setBranchId(branch.branchId);
            rollback.setDbName(branch.resource);
            rollback.setUdata(branch.udata);
            rollback.setCommitMode(branch.commitMode);
            rollback.setIsDelLock(1);
            String error = sendToBranch(branch, rollback);
            if (error != null && failure == null) {
                failure = "branch " + branch.branchId + " rollback failed: " + error;
            }
        }
        return finish(tx, failure == null ? ROLLBACKED : failure, result);
    }

    /**
     * A client sends a branch's status report without waiting, on its resource channel, so the
     * report (and the udata it carries, which phase two hands back) can arrive after the global
     * commit / rollback request: phase two waits a while for it, at most once for all branches of
     * a transaction (one deadline).
     */
    private static void awaitReport(Branch branch, long deadline) {
        while (branch.reportedSuccess == null && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Sends a branch request to the channel that registered the branch and waits for the answer;
     * returns null when the branch answered OK, the failure otherwise.
     */
    private String sendToBranch(Branch branch, TxcMessage request) {
        if (!branch.channel.isActive()) {
            return "channel of the branch is closed";
        }
        RpcMessage rpcMessage = new RpcMessage(requestIdGenerator.incrementAndGet(), true, request);
        MessageFuture future = new MessageFuture(rpcMessage, BRANCH_TIMEOUT_MS);
        futures.put(rpcMessage.getId(), future);
        branch.channel.writeAndFlush(rpcMessage);
        try {
            Object answer = future.get(BRANCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (answer instanceof ResultMessage) {
                ResultMessage resultMessage = (ResultMessage) answer;
                return resultMessage.getResult() == ResultCode.OK.getValue() ? null : String.valueOf(resultMessage.getMsg());
            }
            return "unexpected answer " + answer;
        } catch (Exception e) {
            futures.remove(rpcMessage.getId());
            return e.toString();
        }
    }

    private <T extends ResultMessage> T finish(GlobalTx tx, String outcome, T result) {
        synchronized (lockTable) {
            for (Branch branch : snapshot(tx)) {
                for (String lock : branch.locks) {
                    lockTable.remove(lock);
                }
            }
        }
        tx.status = outcome;
        outcomes.put(tx.xid, outcome);
        System.out.println(tx.xid + " " + outcome);
        if (COMMITTED.equals(outcome) || ROLLBACKED.equals(outcome)) {
            result.setResult(ResultCode.OK.getValue());
        } else {
            result.setResult(ResultCode.SYSTEMERROR.getValue());
            result.setMsg(outcome);
        }
        return result;
    }

    private static <T extends ResultMessage> T fail(T result, String message) {
        result.setResult(ResultCode.LOGICERROR.getValue());
        result.setMsg(message);
        return result;
    }

    private GlobalTx liveTransaction(long tranId) {
        GlobalTx tx = transactions.get(tranId);
        return tx != null && "BEGIN".equals(tx.status) ? tx : null;
    }

    private Branch findBranch(long tranId, long branchId) {
        GlobalTx tx = transactions.get(tranId);
        if (tx == null) {
            return null;
        }
        for (Branch branch : snapshot(tx)) {
            if (branch.branchId == branchId) {
                return branch;
            }
        }
        return null;
    }

    private static List<Branch> snapshot(GlobalTx tx) {
        synchronized (tx.branches) {
            return new ArrayList<Branch>(tx.branches);
        }
    }

    /**
     * "table:pk1,pk2;table2:pk3" on resource key gives one lock a row, "KEY^TABLE^PK".
     */
    private static List<String> toLocks(String resource, String businessKey) {
        List<String> locks = new ArrayList<String>();
        if (businessKey == null || businessKey.trim().isEmpty()) {
            return locks;
        }
        for (String tableKeys : businessKey.split(";")) {
            int idx = tableKeys.indexOf(':');
            if (idx <= 0) {
                continue;
            }
            String table = tableKeys.substring(0, idx).trim();
            for (String pk : tableKeys.substring(idx + 1).split(",")) {
                if (!pk.trim().isEmpty()) {
                    locks.add((resource + "^" + table + "^" + pk.trim()).toUpperCase());
                }
            }
        }
        return locks;
    }

    /**
     * The first lock held by a transaction other than tranId that is still running, or null.
     */
    private String findConflict(List<String> locks, long tranId) {
        for (String lock : locks) {
            Long holder = lockTable.get(lock);
            if (holder != null && holder != tranId) {
                GlobalTx other = transactions.get(holder);
                if (other != null && !COMMITTED.equals(other.status) && !ROLLBACKED.equals(other.status)) {
                    return lock;
                }
            }
        }
        return null;
    }
}
