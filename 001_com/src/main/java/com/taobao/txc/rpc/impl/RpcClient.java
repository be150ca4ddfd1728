/*
 * Keeps at most one Netty channel per txc server address and sends the transaction manager's
 * requests over it. init subscribes to the weight rule and the server list, whose callbacks swap
 * in fresh copies, then schedules a timer that reconnects to every listed server.
 * getTargetServerAddress picks an address, connect reuses or opens its channel under a per-address
 * lock, and RpcEndpoint's invoke writes the request and waits. Idle events either ping the server
 * or close the channel, channelInactive drops closed channels from the map, and requests pushed by
 * the server are only logged.
 */
package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.NetUtil;
import com.taobao.txc.common.TxcConstants;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.IConfigCallback;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.http.HttpSecurity;
import com.taobao.txc.rpc.api.TxcClientMessageSender;
import com.taobao.txc.rpc.util.AddressManagerDiamondImpl;
import com.taobao.txc.rpc.util.AddressWatcher;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The transaction manager's client: sends begin, global commit and global rollback to the txc
 * servers of the vgroup. The server list comes from the configuration (vgroup_mapping_{vgroup}
 * names the rgroup, com.taobao.txc.grouplist.{rgroup} lists its servers, one "ip:port" a line)
 * through AddressManagerDiamondImpl. A begin goes to a server picked by weight (rule txc.weight,
 * "ip:port=weight" separated by ',' or lines) or at random; later requests of the transaction go to
 * the server that began it.
 */
@ChannelHandler.Sharable
public class RpcClient extends RpcEndpoint implements TxcClientMessageSender {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Created by the executor overload of getInstance; the no-argument getInstance returns null
     * until that overload has run.
     */
    private static RpcClient instance;

    /**
     * Static but set through the instance method setGroup, so all code in the class loader shares
     * one vgroup; ClientLimitationHelper keys its fast-fail marks by it.
     */
    private static String vgroup;

    private static HttpSecurity httpSecurity;

    /**
     * The current txc.weight rule; null when no weights are configured.
     */
    public static volatile String weightRule = null;

    /**
     * Holds the parsed weights and is also the lock under which updateWeightRule and
     * resetRandomVauleToAddrMap rebuild both this list and the map.
     */
    private static final List<TxcWeight> weightList = new ArrayList<TxcWeight>();

    /**
     * Maps cumulative weight to address, e.g. {2: a, 5: c}. The map is replaced whole and never
     * edited in place, so a reader that copies the reference sees one consistent map.
     */
    private static volatile TreeMap<Integer, String> randomValueToAddrMap = new TreeMap<Integer, String>();

    private static final Random random = new Random();

    /**
     * The rgroups of the vgroup, current one first.
     */
    public final LinkedList<String> rGroupList = new LinkedList<String>();

    public final ConcurrentHashMap<String, String> serverAddressToRGroupMap = new ConcurrentHashMap<String, String>();

    /**
     * One lock object per address, created on first use and kept afterwards. connect and
     * releaseChannel synchronize on it, so opening and closing a channel to one server never
     * overlap, while different servers proceed in parallel.
     */
    protected final ConcurrentHashMap<String, Object> channelLocks = new ConcurrentHashMap<String, Object>();

    protected final ConcurrentHashMap<String, Channel> channels = new ConcurrentHashMap<String, Channel>();

    /**
     * Replaced on each list change. Readers copy the reference into a local before calling isEmpty
     * and get, so both calls see the same list.
     */
    protected volatile List<String> serverAddressList = Collections.emptyList();

    private final NioEventLoopGroup eventLoopGroup = new NioEventLoopGroup(1);

    private final AtomicInteger roundRobinIndex = new AtomicInteger(0);

    private String clientAppName;
    private int clientType;
    private Set<String> txcInsts = new HashSet<String>();
    private String accessKey;
    private String secretKey;

    protected RpcClient(ThreadPoolExecutor txcCommonThreadPoolExecutor) {
        super(txcCommonThreadPoolExecutor);
    }

    public static RpcClient getInstance() {
        return instance;
    }

    public static RpcClient getInstance(ThreadPoolExecutor txcCommonThreadPoolExecutor) {
        if (instance == null) {
            synchronized (RpcClient.class) {
                if (instance == null) {
                    instance = new RpcClient(txcCommonThreadPoolExecutor);
                }
            }
        }
        return instance;
    }

    public static String getVgroup() {
        return vgroup;
    }

    public static HttpSecurity getHttpSecurity() {
        return httpSecurity;
    }

    public void setGroup(String group) {
        RpcClient.vgroup = group;
    }

    public void setClientAppName(String clientAppName) {
        this.clientAppName = clientAppName;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setTxcInsts(Set<String> txcInsts) {
        this.txcInsts = txcInsts;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public void init() {
        init(5, 5);
    }

    /**
     * Loads the server list (waits until the configuration has it), follows the weight rule, and
     * reconnects to every listed server after delay seconds and then every period seconds.
     */
    public void init(long delay, long period) {
        super.init();
        logger.info(String.format("RpcClient init, app:%s vgroup:%s clientType:%d txcInsts:%s", clientAppName, vgroup,
                clientType, txcInsts));
        // accessKey, clientAppName and vgroup must be set before init: they are read once here,
        // and a later setter does not change this HttpSecurity.
        httpSecurity = new HttpSecurity(accessKey, clientAppName, vgroup, null);
        skipVip = TxcConfigHolder.getSkipVip(false);
        // The callback reparses txc.weight each time the configuration delivers it, so new weights
        // take effect on the running client.
        TxcConfigHolder.getInstance().getWeightDynamic(new IConfigCallback() {
            @Override
            public void callback(String content) {
                logger.info("txc weight rule: " + content);
                updateWeightRule(content);
            }
        });
        // An interrupt while waiting for the list aborts init with a TxcException that keeps the
        // cause; the reconnect timer is then never scheduled.
        try {
            new AddressManagerDiamondImpl().getAddressList(vgroup, new AddressWatcher() {
                @Override
                public void onAddressListChanged(List<String> addressList) {
                    logger.info("txc server list of " + vgroup + ": " + addressList);
                    // The list is copied into a new ArrayList and published through the volatile
                    // field.
                    serverAddressList = new ArrayList<String>(addressList);
                }

                @Override
                public void onVipAddressBind(String serverAddress, String vipAddress) {
                    TxcConfigHolder.getInstance().updateVIPMapping(serverAddress, vipAddress);
                }
            });
        } catch (InterruptedException e) {
            throw new TxcException(e, "interrupted while loading the server list of " + vgroup);
        }
        // reconnect catches failures per server and only logs them, so one unreachable server does
        // not stop the round; an exception escaping the task would cancel all later runs of
        // scheduleAtFixedRate.
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        }, delay, period, TimeUnit.SECONDS);
    }

    private void reconnect() {
        for (String serverAddress : serverAddressList) {
            try {
                if (serverAddress != null && serverAddress.length() > 0) {
                    connect(serverAddress);
                }
            } catch (Exception e) {
                logger.error(TxcErrCode.NetConnect.errCode, "can not connect to " + serverAddress + " cause:" + e.getMessage());
            }
        }
    }

    /**
     * The server a request goes to: serverAddress, the server that began the bound transaction,
     * when given; otherwise one picked by weight, or at random from the list.
     */
    protected String getTargetServerAddress(String serverAddress) {
        if (serverAddress != null && serverAddress.length() > 0) {
            return serverAddress;
        }
        TreeMap<Integer, String> map = randomValueToAddrMap;
        // A rule whose logic values are all 0 or below leaves the map empty, so the pick falls
        // back to the plain list.
        if (weightRule != null && !map.isEmpty()) {
            int total = map.lastKey();
            // nextInt(total) draws 0..total-1 and higherEntry returns the first key above the
            // draw, so each address wins in proportion to its weight: with {2: a, 5: c}, draws 0
            // and 1 pick a and draws 2 to 4 pick c, giving 2 in 5 against 3 in 5.
            Map.Entry<Integer, String> entry = map.higherEntry(random.nextInt(total));
            if (entry != null) {
                return entry.getValue();
            }
        }
        List<String> list = serverAddressList;
        if (list.isEmpty()) {
            throw new TxcException("no txc server found for vgroup " + vgroup, TxcErrCode.NetConnect);
        }
        return list.get(random.nextInt(list.size()));
    }

    @Override
    public Object invoke(Object msg, long timeout) throws IOException, TimeoutException {
        // Outside a transaction any current server in the context is ignored, so each such call
        // gets a fresh pick.
        String serverAddress = getTargetServerAddress(TxcContext.inTxcTransaction() ? TxcContext.getCurrentServer() : null);
        return invoke(serverAddress, msg, timeout);
    }

    @Override
    public Object invoke(String address, Object msg, long timeout) throws IOException, TimeoutException {
        // connect throws a TxcException before anything is written when no channel can be opened.
        return invoke(null, connect(address), msg, timeout);
    }

    @Override
    public Object invoke(Object msg) throws IOException, TimeoutException {
        return invoke(msg, 30000);
    }

    /**
     * Requests of this client are written to their channel at once, never merged.
     */
    @Override
    public Object invoke(String address, Channel channel, Object msg, long timeout) throws IOException, TimeoutException {
        return super.invoke(null, channel, msg, timeout);
    }

    /**
     * Returns an active channel to serverAddress, opening one if needed (through its VIP when one is
     * configured).
     */
    public Channel connect(String serverAddress) {
        Channel channel = channels.get(serverAddress);
        if (channel != null && channel.isActive()) {
            return channel;
        }
        Object connectLock = channelLocks.get(serverAddress);
        // putIfAbsent followed by get leaves racing threads holding the same lock object,
        // whichever thread's put won.
        if (connectLock == null) {
            channelLocks.putIfAbsent(serverAddress, new Object());
            connectLock = channelLocks.get(serverAddress);
        }
        synchronized (connectLock) {
            // Checked again under the lock, because another thread may have opened the channel
            // while this one waited.
            channel = channels.get(serverAddress);
            if (channel != null && channel.isActive()) {
                return channel;
            }
            // The dead channel is closed and unmapped first, so it is not left open beside its
            // replacement.
            if (channel != null) {
                releaseChannel(channel, serverAddress);
            }
            // If _connect throws, nothing is stored and the next call tries again.
            channel = _connect(serverAddress);
            channels.put(serverAddress, channel);
            return channel;
        }
    }

    /**
     * Opens a new channel to serverAddress (or its VIP); throws TxcException when that fails.
     */
    protected Channel _connect(String serverAddress) {
        // When a VIP is mapped to the server, the socket goes to the VIP, but the channel stays
        // keyed by serverAddress.
        String vipAddress = findVip(serverAddress);
        InetSocketAddress address;
        if (vipAddress == null || vipAddress.isEmpty()) {
            address = NetUtil.toInetSocketAddress(serverAddress);
        } else {
            address = NetUtil.toInetSocketAddress(vipAddress);
        }
        logger.info("connect to " + serverAddress + (vipAddress == null ? "" : " via VIP " + vipAddress));
        Bootstrap b = new Bootstrap();
        b.group(eventLoopGroup).channel(NioSocketChannel.class)
                .remoteAddress(address)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        // The IdleStateHandler fires reader idle after 15 s without reads and
                        // writer idle after 5 s without writes (0 turns the all-idle check off);
                        // userEventTriggered turns these events into a close and a PING, and this
                        // client is the last handler.
                        ch.pipeline().addLast(new IdleStateHandler(15, 5, 0), new TxcMessageCodec(), RpcClient.this);
                    }
                });
        ChannelFuture f = b.connect();
        try {
            // Waits up to 15 s, longer than the 10 s connect timeout. If the connect has still not
            // finished, isSuccess is false and it counts as failed.
            f.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new TxcException(e, "can not connect to txc server.");
        }
        if (!f.isSuccess()) {
            howAboutTryingDirectConnect(vipAddress);
            // f.cause() is null when the future has not completed, so the cause is added to the
            // message only when present.
            String cause = f.cause() == null ? "" : " " + f.cause();
            throw new TxcException(f.cause(), "can not connect to txc server." + cause);
        }
        // Records this client's version for the channel; releaseChannel and the reader-idle close
        // remove it again.
        TxcConstants.putChannelVersion(f.channel(), com.taobao.txc.common.util.version.VersionUtil.getVersion());
        return f.channel();
    }

    /**
     * Closes channel and forgets it for serverAddress. A null channel closes whatever channel is
     * kept for serverAddress.
     */
    public void releaseChannel(Channel channel, String serverAddress) {
        if (serverAddress == null) {
            return;
        }
        Object connectLock = channelLocks.get(serverAddress);
        if (connectLock == null) {
            channelLocks.putIfAbsent(serverAddress, new Object());
            connectLock = channelLocks.get(serverAddress);
        }
        synchronized (connectLock) {
            Channel ch = channels.get(serverAddress);
            if (ch == null) {
                return;
            }
            // compareTo == 0 matches only the same channel, so a late inactive event for an old
            // channel cannot close the newer channel that connect already put in its place.
            if (channel == null || ch.compareTo(channel) == 0) {
                channels.remove(serverAddress);
                logger.info("release channel:" + ch);
                ch.close();
                TxcConstants.removeChannelVersion(ch);
            }
        }
    }

    /**
     * The next listed server in turn, with its channel.
     */
    public ChannelPackage roundRobinBalanceNextChannel() {
        List<String> list = serverAddressList;
        if (list.isEmpty()) {
            throw new TxcException("no txc server found for vgroup " + vgroup, TxcErrCode.NetConnect);
        }
        // Masking the sign bit keeps the index non-negative after the counter wraps: at
        // -2147483648 the mask gives 0, so the turn restarts at the first server.
        String address = list.get((roundRobinIndex.getAndIncrement() & Integer.MAX_VALUE) % list.size());
        return new ChannelPackage(address, connect(address));
    }

    @Override
    public void dispatch(long msgId, ChannelHandlerContext ctx, Object msg) {
        // Requests pushed by the server get no response from this client.
        logger.info("RpcClient received request " + msg + " from " + ctx.channel().remoteAddress() + ", ignored.");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (messageExecutor.isShutdown()) {
            return;
        }
        logger.info("channel inactive:" + ctx.channel());
        // The key is the remote address as rendered by NetUtil; the map entry is removed only if
        // it still holds this very channel.
        releaseChannel(ctx.channel(), NetUtil.toStringAddress(ctx.channel().remoteAddress()));
        super.channelInactive(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleStateEvent = (IdleStateEvent) evt;
            if (idleStateEvent == IdleStateEvent.READER_IDLE_STATE_EVENT) {
                logger.info("RpcClient channel " + ctx.channel() + " idle.");
                // 15 s without any read means not even a PONG came back, so the channel is closed,
                // and the resulting inactive event removes it from the map.
                ctx.close();
                TxcConstants.removeChannelVersion(ctx.channel());
            } else if (idleStateEvent == IdleStateEvent.WRITER_IDLE_STATE_EVENT) {
                // A PING written after 5 s without writes draws a PONG from the server, which
                // counts as a read and keeps the 15 s reader idle from firing on a healthy
                // channel.
                sendRequest(ctx.channel(), HeartbeatMessage.PING);
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        eventLoopGroup.shutdownGracefully();
    }

    /**
     * Reads the weight rule; an empty rule clears the weights.
     */
    private static void updateWeightRule(String content) {
        synchronized (weightList) {
            weightList.clear();
            if (content == null || content.trim().length() == 0) {
                weightRule = null;
            } else {
                for (String item : content.split("[,\\n]")) {
                    item = item.trim();
                    int idx = item.lastIndexOf('=');
                    if (idx <= 0) {
                        continue;
                    }
                    try {
                        int value = Integer.parseInt(item.substring(idx + 1).trim());
                        weightList.add(new TxcWeight(item.substring(0, idx).trim(), value));
                    } catch (NumberFormatException e) {
                        logger.warn("bad txc.weight item: " + item);
                    }
                }
                // When no item parses, weightRule is null too, so getTargetServerAddress ignores
                // the rule entirely.
                weightRule = weightList.isEmpty() ? null : content;
            }
            // New TxcWeight objects start with a logic value equal to their value, so a rule
            // change resets any lowered logic value.
            resetRandomVauleToAddrMap();
        }
    }

    public static List<TxcWeight> getWeightList() {
        return weightList;
    }

    /**
     * Rebuilds the cumulative map the weighted pick uses from the logic values of the weights.
     */
    public static void resetRandomVauleToAddrMap() {
        // getTargetServerAddress reads only this map, so a changed logic value takes effect only
        // after this rebuild. Weights of 0 or less are left out: with a=2, b=0 and c=3 the map is
        // {2: a, 5: c}.
        synchronized (weightList) {
            TreeMap<Integer, String> map = new TreeMap<Integer, String>();
            int total = 0;
            for (TxcWeight weight : weightList) {
                if (weight.getLogicValue() <= 0) {
                    continue;
                }
                total += weight.getLogicValue();
                map.put(total, weight.getAddr());
            }
            randomValueToAddrMap = map;
        }
    }

    /**
     * Configured weight of a server. value is the configured one; logicValue is what the pick
     * uses, lowered while the server fails.
     */
    public static class TxcWeight {
        private final String addr;
        private final int value;
        private volatile int logicValue;

        public TxcWeight(String addr, int value) {
            this.addr = addr;
            this.value = value;
            this.logicValue = value;
        }

        public String getAddr() {
            return addr;
        }

        public int getValue() {
            return value;
        }

        public int getLogicValue() {
            return logicValue;
        }

        public void setLogicValue(int logicValue) {
            this.logicValue = logicValue;
        }
    }

    /**
     * A server address with an open channel to it.
     */
    public static class ChannelPackage {
        public final String address;
        public final Channel channel;

        public ChannelPackage(String address, Channel channel) {
            this.address = address;
            this.channel = channel;
        }
    }
}
