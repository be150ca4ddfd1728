package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.NetUtil;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.TxcMergeMessage;
import com.taobao.txc.common.message.TxcMessage;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Request/response over txc channels, shared by the transaction manager client and the resource
 * manager clients. A request gets a new message id and a MessageFuture that the answer with the
 * same id completes. Requests the server sends to this side are handed to dispatch on
 * messageExecutor, off the netty thread.
 * <p/>
 * A request sent with a server address (not null) is queued in rmBasketMap for that address; the
 * merging worker of the resource manager client sends each queue as one TxcMergeMessage, whose
 * id is kept in mergeMsgMap until its TxcMergeResultMessage arrives. A request sent with a null
 * address is written to the given channel at once.
 */
public abstract class RpcEndpoint extends ChannelDuplexHandler {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Static, so ids are unique across every endpoint in the JVM; the first id handed out is 1.
     */
    private static final AtomicLong ID_GENERATOR = new AtomicLong(0);

    protected final ThreadPoolExecutor messageExecutor;

    /**
     * Daemon thread, so the sweep never keeps the JVM alive on its own.
     */
    protected final ScheduledExecutorService timerExecutor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "txcTimer");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * Keyed by request id. An entry leaves on the first of: its response, the sweep, a wait
     * timeout or interrupt, or a failed send.
     */
    protected final ConcurrentHashMap<Long, MessageFuture> futures = new ConcurrentHashMap<Long, MessageFuture>();

    protected final ConcurrentHashMap<Long, TxcMergeMessage> mergeMsgMap = new ConcurrentHashMap<Long, TxcMergeMessage>();

    protected final ConcurrentHashMap<String, BlockingQueue<RpcMessage>> rmBasketMap = new ConcurrentHashMap<String, BlockingQueue<RpcMessage>>();

    protected final Object mergeLock = new Object();

    /**
     * True while the merging worker is sending; requests queued meanwhile need no wake-up.
     */
    protected volatile boolean isSending = false;

    /**
     * Set once a connect through a VIP failed and direct connections are allowed: later connects
     * go to the real address.
     */
    protected volatile boolean skipVip = false;

    public RpcEndpoint(ThreadPoolExecutor messageExecutor) {
        this.messageExecutor = messageExecutor;
    }

    /**
     * Starts the sweep that drops futures nobody waits for any more, every 3 s.
     */
    public void init() {
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The entry is removed before it is completed, so a response that arrives
                // afterwards finds no future and is only logged at debug.
                Iterator<Map.Entry<Long, MessageFuture>> it = futures.entrySet().iterator();
                while (it.hasNext()) {
                    MessageFuture future = it.next().getValue();
                    if (future.isTimeout()) {
                        it.remove();
                        future.setResultMessage(new TimeoutException("timeout, msg:" + future.getRequestMessage()));
                    }
                }
            }
        }, 3, 3, TimeUnit.SECONDS);
    }

    public void destroy() {
        // shutdown lets queued tasks finish and refuses new ones; it does not wait for them.
        timerExecutor.shutdown();
        messageExecutor.shutdown();
    }

    /**
     * Handles a request the server sent; msgId is to be given to sendResponse.
     */
    public abstract void dispatch(long msgId, ChannelHandlerContext ctx, Object msg);

    protected static long nextId() {
        return ID_GENERATOR.incrementAndGet();
    }

    public Object invoke(String address, Channel channel, Object msg, long timeout)
            throws IOException, TimeoutException {
        return invoke(address, channel, msg, timeout, true);
    }

    /**
     * Sends msg and, when waitResponse is set and timeout is above 0, waits up to timeout ms for the
     * answer. Otherwise returns null once the request is written or queued. A timeout is thrown as
     * a TxcException whose message ends with "ip:" and the server address.
     */
    public Object invoke(String address, Channel channel, Object msg, long timeout, boolean waitResponse)
            throws IOException, TimeoutException {
        // A timeout of 0 or less sends without waiting even when waitResponse is true.
        boolean wait = waitResponse && timeout > 0;
        RpcMessage rpcMessage = new RpcMessage(nextId(), true, msg);
        MessageFuture future = null;
        if (wait) {
            future = new MessageFuture(rpcMessage, timeout);
            // Registered before the request leaves, so an answer that comes back before get() is
            // called still finds its future.
            futures.put(rpcMessage.getId(), future);
        }
        String target = address;
        try {
            if (address != null && msg instanceof TxcMessage) {
                BlockingQueue<RpcMessage> basket = rmBasketMap.get(address);
                // putIfAbsent followed by get makes concurrent callers for one address share one
                // queue; a queue that loses the race is dropped.
                if (basket == null) {
                    rmBasketMap.putIfAbsent(address, new LinkedBlockingQueue<RpcMessage>());
                    basket = rmBasketMap.get(address);
                }
                basket.offer(rpcMessage);
                // While the worker is sending, it picks up queued requests itself, so no wake-up
                // is needed.
                if (!isSending) {
                    synchronized (mergeLock) {
                        mergeLock.notifyAll();
                    }
                }
            } else {
                if (channel == null) {
                    throw new TxcException("channel is null, can not send " + msg);
                }
                // The timeout message then names the peer the request was actually written to.
                target = NetUtil.toStringAddress(channel.remoteAddress());
                // An unwritable channel fails the call at once instead of buffering more writes.
                if (!channel.isWritable()) {
                    throw new TxcException("channel is not writable, " + channel);
                }
                channel.writeAndFlush(rpcMessage);
            }
        } catch (RuntimeException e) {
            // Drops the future at once instead of leaving it for the sweep.
            futures.remove(rpcMessage.getId());
            throw e;
        }
        if (!wait) {
            return null;
        }
        try {
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Removed here so a late answer finds nothing to complete.
            futures.remove(rpcMessage.getId());
            throw new TxcException(e, e.toString() + " ip:" + target);
        } catch (InterruptedException e) {
            futures.remove(rpcMessage.getId());
            throw new TxcException(e, "interrupted while waiting for " + msg);
        }
    }

    /**
     * Writes a request without waiting for an answer. A TxcMergeMessage is remembered under its
     * message id so that its result can be split up again.
     */
    protected void sendRequest(Channel channel, Object msg) {
        RpcMessage rpcMessage = new RpcMessage(nextId(), true, msg);
        if (msg instanceof TxcMergeMessage) {
            // Stored before the write, so a result that comes back quickly can already be matched
            // to this merge.
            mergeMsgMap.put(rpcMessage.getId(), (TxcMergeMessage) msg);
        }
        channel.writeAndFlush(rpcMessage);
    }

    protected void sendResponse(long msgId, Channel channel, Object msg) {
        // A response reuses the request's id; that is how the peer finds its future.
        RpcMessage rpcMessage = new RpcMessage(msgId, false, msg);
        channel.writeAndFlush(rpcMessage);
    }

    /**
     * The VIP configured for serverAddress, or null when there is none or VIPs are skipped.
     */
    public String findVip(String serverAddress) {
        if (skipVip) {
            return null;
        }
        return TxcConfigHolder.getInstance().lookupVIP(serverAddress);
    }

    /**
     * After a failed connect through vipAddress: when the configuration allows it, later connects
     * skip the VIP.
     */
    protected void howAboutTryingDirectConnect(String vipAddress) {
        if (vipAddress != null && !vipAddress.isEmpty() && TxcConfigHolder.getInstance().isVipCanBeSkipped()) {
            logger.info("connect via vip " + vipAddress + " failed, will connect directly.");
            skipVip = true;
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Anything other than an RpcMessage goes on down the pipeline untouched.
        if (!(msg instanceof RpcMessage)) {
            super.channelRead(ctx, msg);
            return;
        }
        final RpcMessage rpcMessage = (RpcMessage) msg;
        // Heartbeats never reach the futures or dispatch.
        if (rpcMessage.getBody() instanceof HeartbeatMessage) {
            return;
        }
        if (rpcMessage.isRequest()) {
            final ChannelHandlerContext context = ctx;
            // Requests are handled on messageExecutor so slow handling does not hold up the netty
            // I/O thread. A failure is logged, not rethrown.
            messageExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        dispatch(rpcMessage.getId(), context, rpcMessage.getBody());
                    } catch (Throwable th) {
                        logger.error("", "dispatch " + rpcMessage + " failed", th);
                    }
                }
            });
        } else {
            // remove, not get, so a duplicate response for the same id is ignored.
            MessageFuture future = futures.remove(rpcMessage.getId());
            if (future != null) {
                future.setResultMessage(rpcMessage.getBody());
            } else if (logger.isDebugEnabled()) {
                logger.debug("no future for " + rpcMessage);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("", "channel " + ctx.channel() + " exception", cause);
        // Any pipeline error closes the channel, including a frame with an unknown magic.
        ctx.close();
    }
}
