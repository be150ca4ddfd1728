/*
 * Resource-manager side RPC client that keeps one Netty channel per transaction server address and
 * registers the local database keys on each new channel before any other traffic uses it.
 * connect() is the central path: it reuses an active channel, waits for one that is being
 * replaced, or opens a new connection (through a VIP address when one is known), registers, and
 * only then stores it in channels. init() starts a timer that reconnects to every address in
 * serverAddressList and a Worker thread that drains per-address baskets into merged messages.
 * channelRead splits merged results back into the waiting futures. Channel state lives in
 * channels, and each address's changes are serialized on its own lock object from channelLocks.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.NetUtil;
import com.taobao.txc.common.TransactionMode;
import com.taobao.txc.common.TxcConstants;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.config.IConfigCallback;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.RegisterMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.message.TxcMergeMessage;
import com.taobao.txc.common.message.TxcMergeResultMessage;
import com.taobao.txc.common.message.TxcMessage;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.mt.MtRmRpcClient;
import com.taobao.txc.rpc.api.ClientMessageListener;
import com.taobao.txc.rpc.api.TxcClientMessageSender;
import com.taobao.txc.rpc.impl.HeartbeatMessage;
import com.taobao.txc.rpc.impl.MessageFuture;
import com.taobao.txc.rpc.impl.RegisterRmMessage;
import com.taobao.txc.rpc.impl.RegisterRmResultMessage;
import com.taobao.txc.rpc.impl.RpcEndpoint;
import com.taobao.txc.rpc.impl.RpcMessage;
import com.taobao.txc.rpc.impl.TxcMessageCodec;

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
import io.netty.util.internal.ConcurrentSet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sharable is required because this single instance is added as the last handler of every
 * channel's pipeline in connect().
 */
@ChannelHandler.Sharable
public class RmRpcClient extends RpcEndpoint implements IRmRpcClient,TxcClientMessageSender{
	private final static LoggerWrap logger = LoggerInit.logger;
	/**
	 * One event-loop thread serves all outgoing connections; destroy() shuts it down gracefully.
	 */
	private NioEventLoopGroup eventloopGroup = new NioEventLoopGroup(1);
	/**
	 * Loop flag for the Worker thread: init() sets it before starting the thread and destroy()
	 * clears it, so the worker stops after its current pass.
	 */
	private volatile boolean workerRunning = false;
    private ClientMessageListener	clientMessageListener;
    private String appName;
    public String getAppName() {
		return appName;
	}

	/**
	 * Replaced as a whole by fetchServerAddressList(); volatile so the reconnect timer thread sees
	 * the new set.
	 */
	protected volatile Set<String> serverAddressList = null;
    /**
     * One monitor per server address, created lazily; connect() and releaseChannel() both
     * synchronize on it so the same address is never connected and released at the same time.
     */
    private ConcurrentHashMap<String, Object> channelLocks = new ConcurrentHashMap<String, Object>();
    /**
     * Server address to live channel plus its mode: TXC_AT when customerKeys is null at
     * registration time, TXC_MT otherwise.
     */
    protected ConcurrentHashMap<String, TxcChannel> channels = new ConcurrentHashMap<String, TxcChannel>(); 
    /**
     * Lazily created singleton; the null check in getInstance(ThreadPoolExecutor) is not
     * synchronized.
     */
    private static RmRpcClient instance;
    /**
     * When non-null, this string is registered instead of the data-source keys and the resulting
     * channels are marked TXC_MT.
     */
    private String	customerKeys;
	/**
	 * Upper-cased words from the dynamic table-keywords config; stays null until the first
	 * non-blank update arrives.
	 */
	public static Set<String> tableKeywords = null;

    public RmRpcClient(ThreadPoolExecutor txcCommonThreadPoolExecutor) {
		super(txcCommonThreadPoolExecutor);
	}
    public static RmRpcClient getInstance() {
    	return instance;
    }    
	/**
	 * Registers a fresh config callback on every call, including calls made after the instance
	 * already exists.
	 */
	public static RmRpcClient getInstance(ThreadPoolExecutor txcCommonThreadPoolExecutor) {
		if(instance == null) {
    		instance = new RmRpcClient(txcCommonThreadPoolExecutor);
    	}
		
		TxcConfigHolder.getInstance().getTableKeywordsDynamic(new IConfigCallback(){

			@Override
			public void callback(String content) {
				logger.info(String.format("table key words: %s", content));
				if(content == null) {
					return;
				}
				// Only the whole content is trimmed, not each word, so "a, b" yields the entries
				// "A" and " B".
				content = content.trim();
				if(content.length() == 0) {
					return;
				}
				try {
					if(tableKeywords == null) {
						tableKeywords = new ConcurrentSet<String>();
					}
					// The set is rebuilt on each update so removed words disappear; null or blank
					// content returns earlier and leaves the previous set unchanged.
					tableKeywords.clear();
					String[] words = content.split(",");
					for(String word:words) {
						tableKeywords.add(word.toUpperCase());
					}
				}catch(Exception e) {
					
				}
				
			}
			
		});
    	return instance;
    }
    
    @Override
    public void init() {
		skipVip = TxcConfigHolder.getSkipVip(false);
		logger.info("RmRpcClient skip vip "+ skipVip);
    	// First reconnect pass runs 30 seconds after init, then every 5 seconds, bringing back any
    	// address whose channel was dropped.
    	timerExecutor.scheduleAtFixedRate(new Runnable(){

			@Override
			public void run() {
				reconnect();
			}
    		
    	}, 30, 5, TimeUnit.SECONDS);
    	// Addresses and their VIP mappings are loaded before the worker starts, so the first
    	// reconnect pass already has a list to walk.
    	fetchServerAddressList();
		workerRunning = true;
		new Thread(new Worker(this)).start();
		super.init();
    }
    
	/**
	 * Checks the cached VIP first; otherwise it reads the plain VIP data id and then the VPC
	 * variant, each with a 1000 ms timeout, and a non-null VPC value wins. The result, possibly
	 * null, is stored through updateVIPMapping; an IOException stores nothing, so the next call
	 * tries again.
	 */
	protected void fetchVipServerAddressIfAbsentOnce(String serverAddress) {
		String vipAddress = TxcConfigHolder.getInstance().lookupVIP(serverAddress);
		if(vipAddress == null) {
			String vipAddressDataId = TxcString.toServerAddressVipDataId(serverAddress);
			try {
				vipAddress = TxcConfigHolder.getInstance().getConfig(vipAddressDataId,"TXC_GROUP",1000);
				logger.info(vipAddressDataId + "=" + vipAddress);
				vipAddressDataId = TxcString.toServerAddressVipVPCDataId(serverAddress);
				String vipVPCAddress = TxcConfigHolder.getInstance().getConfig(vipAddressDataId,"TXC_GROUP",1000);
				logger.info(vipAddressDataId + "=" + vipVPCAddress);
				if(vipVPCAddress != null) {
					vipAddress = vipVPCAddress;
				}
				TxcConfigHolder.getInstance().updateVIPMapping(serverAddress, vipAddress);
			} catch (IOException e) {
				logger.error(TxcErrCode.DiamondGetConfig.errCode, String.format("get vip failed:%s", serverAddress));
			}
		}

	}    
    
    protected void fetchServerAddressList() {
    	serverAddressList = TxcAtomDataSourceHelper.getServerAddrs();
		for(String serverAddress:serverAddressList) {
			fetchVipServerAddressIfAbsentOnce(serverAddress);
		}
    }
    
    /**
     * Each address is handled in its own try so one unreachable server does not stop reconnection
     * to the others; null or empty addresses are skipped.
     */
    private void reconnect() {
    	if(serverAddressList != null) {
        	for(String serverAddress:serverAddressList) {
        		try{
            		if(serverAddress != null && serverAddress.length() > 0) {
            			fetchVipServerAddressIfAbsentOnce(serverAddress);
            			this.connect(serverAddress);
            		}
	        	}catch(Exception e) {
	        		logger.error(TxcErrCode.NetConnect.errCode, "can not connect to "+ serverAddress + " cause:"+e.getMessage(), e);
	        	}
        	}
    	}
    }

    @Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// Once the message executor is shut down, no release is attempted, since shutdown is
		// already tearing everything down.
		if (messageExecutor.isShutdown()) {
			return;
		}
		logger.info("channel inactive:" + ctx.channel());
		// releaseChannel removes the map entry only if it still holds this exact channel, so a
		// late inactive event cannot drop a newer connection.
		this.releaseChannel(ctx.channel(), NetUtil.toStringAddress(ctx.channel().remoteAddress()));
		super.channelInactive(ctx);
	}
    
    @Override
    public void destroy() {
    	// Cleared before the base teardown so the worker loop stops instead of trying to reconnect
    	// during shutdown.
    	workerRunning = false;
    	super.destroy();
		eventloopGroup.shutdownGracefully();
    }
    
	@Override
	public void dispatch(long msgId, ChannelHandlerContext ctx, Object msg) {
		// The socket address is translated through lookupRIP when a mapping exists; otherwise the
		// raw remote address is passed to the listener.
		String remoteAddress = NetUtil.toStringAddress(ctx.channel().remoteAddress());
		String address = TxcConfigHolder.getInstance().lookupRIP(remoteAddress);
		if(address != null) {
			remoteAddress = address;
		}
		this.clientMessageListener.onMessage(msgId, remoteAddress, msg);
	}

	@Override
	public Object invoke(Object msg, long timeout) throws IOException, TimeoutException {
		// The server address comes from the current XID; outside a transaction
		// getTargetServerChannel() returns null as the channel.
		return super.invoke(TxcXID.getServerAddress(TxcContext.getCurrentXid()), getTargetServerChannel(), msg, timeout);
	}
    @Override
    public Object invoke(String serverAddress, Object msg, long timeout) throws IOException, TimeoutException {
        return super.invoke(serverAddress, connect(serverAddress), msg, timeout);
    }
	/**
	 * Inside a transaction, resolves the VIP for the XID's server address and then reuses or opens
	 * the channel through connect().
	 */
	private Channel getTargetServerChannel() {
		String serverAddress = null;
		if(!TxcContext.inTxcTransaction()) {
				return null;
		} else {
			serverAddress = TxcXID.getServerAddress(TxcContext.getCurrentXid());
			this.fetchVipServerAddressIfAbsentOnce(serverAddress);
			return connect(serverAddress);
		}
	}

    @Override
    public Object invoke(Object msg) throws IOException, TimeoutException {
        // Default timeout of 30000 ms.
        return invoke(msg, 30000);
    }
    
	/**
	 * Sent as the type of every registration message; subclasses can override it to register a
	 * different kind of resource manager.
	 */
	public short getRmType() {
		return (short)CommitMode.COMMIT_IN_PHASE1.getValue();
	}
    
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if(msg instanceof RpcMessage) {
			RpcMessage rpcMessage = (RpcMessage) msg;
	        // Heartbeat replies are matched by identity with the shared PONG object and are
	        // consumed here without reaching the base class.
	        if(rpcMessage.getBody() == HeartbeatMessage.PONG) {
	        	if(logger.isDebugEnabled()) {
	        		logger.debug("received PONG from " + ctx.channel().remoteAddress());
	        	}
				return;
	        }
		}
		// A merge result carries one reply per merged request; reply i goes to msgIds.get(i), in
		// the order the Worker built the merge message. Futures that are already gone, for example
		// after a timeout, are skipped.
		if(((RpcMessage)msg).getBody() instanceof TxcMergeResultMessage) {
			TxcMergeResultMessage results = (TxcMergeResultMessage) ((RpcMessage)msg).getBody();
			TxcMergeMessage mergeMessage = mergeMsgMap.remove(((RpcMessage)msg).getId());
			logger.info("received merge msg:" + ((RpcMessage)msg).getId() + ", exist in map:" + mergeMessage + ",origin rpc msg:"+((RpcMessage)msg).getBody());
			int num = mergeMessage.msgs.size();
			for(int i = 0; i < num;i++) {
				long msgId = mergeMessage.msgIds.get(i);
				MessageFuture future = futures.remove(msgId);
				if(future == null) {
					logger.info("msg:" + msgId + " is not found in futures.");
					continue;
				}
		        future.setResultMessage(results.getMsgs()[i]);
			}
			return;
		}
		super.channelRead(ctx, msg);
	}
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // The IdleStateHandler from connect() raises these events: no read for 15 seconds closes
        // the channel, and no write for 5 seconds sends a PING whose PONG keeps the read side
        // active.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleStateEvent = (IdleStateEvent) evt;
            if (idleStateEvent == IdleStateEvent.READER_IDLE_STATE_EVENT) {
            	if(this instanceof MtRmRpcClient) {
            		logger.info("MtRmRpcClient channel" + ctx.channel() + " idle.");
            	}else {
            		logger.info("RmRpcClient channel" + ctx.channel() + " idle.");
            	}
                try {
					ctx.disconnect();
	                ctx.close();
	            	// The channel's recorded version is dropped along with the connection,
	            	// matching what releaseChannel() does.
	            	TxcConstants.removeChannelVersion(ctx.channel());
				} catch (Exception exx) {
				}
            }
            if (idleStateEvent == IdleStateEvent.WRITER_IDLE_STATE_EVENT) {
                try {
                	sendRequest(ctx.channel(),HeartbeatMessage.PING);
                } catch (Throwable throwable) {
                	logger.error("", "send request error", throwable);
                }
            }
        }
    }

	/**
	 * Takes or creates the per-address lock, then removes and closes the channel only if the map
	 * still points at this same channel.
	 */
	private void releaseChannel(Channel channel, String serverAddress) {
		try {
			Object connectLock = channelLocks.get(serverAddress);
			if (connectLock == null) {
				channelLocks.putIfAbsent(serverAddress, new Object());
				connectLock = channelLocks.get(serverAddress);
			}
			synchronized (connectLock) {
				TxcChannel ch = channels.get(serverAddress);
				if (ch != null && ch.channel.compareTo(channel) == 0) {
					channels.remove(serverAddress);
					try {
						logger.info("release channel:" + channel);
						channel.disconnect();
						channel.close();
						TxcConstants.removeChannelVersion(channel);
					} catch (Throwable throwable) {
						logger.error("", "channel close error", throwable);
					}
				}
			}
		} catch (Exception exx) {
			logger.error("", "close not active channel", exx);
		}
	}
	
	/**
	 * Returns an active channel for the address, blocking if needed. An inactive entry is polled
	 * every 10 ms up to 1000 times (about 10 s); if it disappears, a new connection is made, and
	 * if it stays inactive it is released first. The new channel is registered before it is
	 * returned, and every failure surfaces as TxcException.
	 */
	protected Channel  connect(String serverAddress) {
		TxcChannel channelToServer = channels.get(serverAddress);
		if (channelToServer != null) {
			if(channelToServer.channel.isActive()) {
				return channelToServer.channel;
			}
			int i = 0;
			for(i = 0;i < 1000;i++) {//wait channel to be reconnected
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
				}				
				channelToServer = channels.get(serverAddress);
				if(channelToServer == null) {
					break;
				}
				if(channelToServer.channel.isActive()) {
					return channelToServer.channel;
				}
			}
			// i reaches 1000 only when the loop ran to the end; a break on a removed entry leaves
			// i below 1000 and skips the release.
			if(i == 1000) {
				logger.warn("channel " + channelToServer.channel + " is not active after long wait, close it.");
				releaseChannel(channelToServer.channel, serverAddress);
			}
		}
		logger.info("will connect to " + serverAddress);
		// putIfAbsent followed by get makes two racing threads end up with the same lock object.
		Object connectLock = channelLocks.get(serverAddress);
		if (connectLock == null) {
			channelLocks.putIfAbsent(serverAddress, new Object());
			connectLock = channelLocks.get(serverAddress);
		}
		synchronized(connectLock) {
			// Checked again under the lock because another thread may have finished connecting
			// while this one waited.
			channelToServer = channels.get(serverAddress);
			if (channelToServer != null && channelToServer.channel.isActive()) {
				return channelToServer.channel;
			}
			// A non-empty VIP takes priority; otherwise the server address itself is parsed into a
			// socket address.
			String vipAddress = findVip(serverAddress);
			InetSocketAddress address;
			if(vipAddress == null || vipAddress.isEmpty()) {
				address = NetUtil.toInetSocketAddress(serverAddress);
			} else {
				address = NetUtil.toInetSocketAddress(vipAddress);
				logger.info(String.format("vip: %s ==> %s", serverAddress, vipAddress));
			}
			logger.info("connect"+" to "+serverAddress+" via VIP " +vipAddress);
			Bootstrap b = new Bootstrap();
			b.group(eventloopGroup).channel(NioSocketChannel.class)
			 .remoteAddress(address)
			 .option(ChannelOption.TCP_NODELAY, true)
			 .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
			 .option(ChannelOption.SO_KEEPALIVE, true)
			 .option(ChannelOption.SO_REUSEADDR, true)
			 .handler(new ChannelInitializer<SocketChannel>() {
			 	@Override
				public void initChannel(SocketChannel ch) throws Exception {
					// 15-second reader idle and 5-second writer idle, with no all-idle timeout,
					// followed by the codec and this shared handler.
					ch.pipeline().addLast(new IdleStateHandler(15, 5, 0),
							new TxcMessageCodec(), RmRpcClient.this);
				}
			});

			Channel tmpChannel = null;
			ChannelFuture f = b.connect();
            try {
                // Waits up to 15 seconds, longer than the 10-second connect timeout. A future
                // still pending after the wait counts as not successful and goes down the failure
                // branch.
                f.await(15, TimeUnit.SECONDS);
                // Each failure path passes the VIP to howAboutTryingDirectConnect before throwing
                // TxcException to the caller.
                if (f.isCancelled()) {
                	howAboutTryingDirectConnect(vipAddress);
                	throw new TxcException("connect concelled, can not connect to txc server.");
                } else if (!f.isSuccess()) {
                	howAboutTryingDirectConnect(vipAddress);
                	throw new TxcException("connect failed, can not connect to txc server.");
                } else {
                	tmpChannel = f.channel();
                }
            } catch (Exception e) {
            	howAboutTryingDirectConnect(vipAddress);
            	throw new TxcException(e, "can not connect to txc server.");
            }
            try {
				// The key string is fixed here and compared again after the channel is stored, so
				// keys added in between are not lost.
				String dbKey = customerKeys == null?TxcAtomDataSourceHelper.getDbKeysFromSet():customerKeys;
				logger.info("RM will register dbkey:"+dbKey);
				RegisterRmMessage message = new RegisterRmMessage(dbKey);
				message.setAppName(appName);
				message.setType(getRmType());
				// Registration runs directly on the new channel with a 30-second timeout, before
				// the channel is visible in channels to other threads.
				Object response = super.invoke(null, tmpChannel, message, 30000);
				if(response == null || !(response instanceof RegisterRmResultMessage)){
					if(tmpChannel != null){
						tmpChannel.close();
					}
					throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "can not register RM.");
				}
				if(!((RegisterRmResultMessage)response).isResult()){
					logger.info("register RM failed. server version:"+((RegisterRmResultMessage)response).getVersion());
					if(tmpChannel != null){
						tmpChannel.close();
					}
					throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "register RM failed.");
				}
				logger.info("register RM sucesss. server version:"+((RegisterRmResultMessage)response).getVersion()+",channel:"+tmpChannel);
				// Storing the channel and re-reading the keys under the same class lock that
				// registerNewDbKey uses means a key added later is sent by registerNewDbKey, and a
				// key added earlier is caught by the comparison below. Example: registered with
				// "k1", "k2" added meanwhile, so dbKey1 differs and is sent at once.
				if(customerKeys == null) {
					String dbKey1;
					synchronized(TxcAtomDataSourceHelper.class) {
						channels.put(serverAddress, new TxcChannel(tmpChannel, TransactionMode.TXC_AT));
						dbKey1 = TxcAtomDataSourceHelper.getDbKeysFromSet();
					}
					if(!dbKey.equals(dbKey1)) {
						sendRegisterMessage(serverAddress, tmpChannel, dbKey1);
					} 
				}else {
					channels.put(serverAddress, new TxcChannel(tmpChannel, TransactionMode.TXC_MT));
				}
			} catch(Exception ee){
				logger.error(TxcErrCode.RegistRM.errCode, "register RM failed.", ee);
				if(tmpChannel != null){
					tmpChannel.close();;
				}
				throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "can not register RM.");
			}
            return tmpChannel;
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.error(TxcErrCode.ExceptionCaught.errCode, NetUtil.toStringAddress(ctx.channel().remoteAddress()) + "connect exception. " + cause.getMessage(), cause);
		// Every map entry pointing at the failing channel is removed without closing it; closing
		// is left to the base handler and the inactive event.
		Iterator<Map.Entry<String, TxcChannel>> it = channels.entrySet().iterator();
		while(it.hasNext()) {
			if(it.next().getValue().channel.compareTo(ctx.channel()) == 0) {
				it.remove();
				logger.info("remove channel:" + ctx.channel());
			}
		}
		super.exceptionCaught(ctx, cause);
	}
	
	/**
	 * Sends a registration with the given key string. A "channel is not writable" TxcException
	 * removes the address entry so the next connect() opens a fresh channel; IO and timeout
	 * failures are ignored.
	 */
	private void sendRegisterMessage(String serverAddress, Channel channel,String dbKey) {
		RegisterRmMessage message = new RegisterRmMessage(dbKey);
		message.setAppName(appName);
		message.setType(getRmType());
		try {
			super.invoke(null, channel, message, 0, false);
		} catch (TxcException e) {
			if(e.getMessage() != null && e.getMessage().contains("channel is not writable") 
					&& serverAddress != null) {
				channels.remove(serverAddress);
				logger.info("remove channel:" + channel);
			}else {
				logger.error("", "register failed", e);				
			}
		} catch (IOException | TimeoutException e) {
			//do nothing
		}
	}

	/**
	 * Only TXC_AT channels carry data-source keys, so only they get the new key string; MT
	 * channels keep their customer keys.
	 */
	public void registerNewDbKey(String dbKey) {
		logger.info("registerNewDbKey dbKey:"+dbKey);
		Iterator<Map.Entry<String, TxcChannel>> iterator;
		synchronized(TxcAtomDataSourceHelper.class) {
			// Only the iterator is created under the lock; it is weakly consistent, so channels
			// added afterwards may or may not be visited.
			iterator = channels.entrySet().iterator();
		}
		while(iterator.hasNext()) {
			Map.Entry<String, TxcChannel> entry = iterator.next();
			String serverAddress = entry.getKey();		
			TxcChannel txcChannel = entry.getValue();
			if(txcChannel.mode.getValue() == TransactionMode.TXC_AT.getValue()) {
				logger.info("registerNewDbKey dbKey:"+dbKey);
				sendRegisterMessage(serverAddress, txcChannel.channel, dbKey);
			}
		}
	}
	
	public ClientMessageListener getClientMessageListener() {
		return clientMessageListener;
	}
	@Override
	public void setClientMessageListener(ClientMessageListener clientMessageListener) {
		this.clientMessageListener = clientMessageListener;
	}

	/**
	 * Pairs a Netty channel with the transaction mode it was registered under; registerNewDbKey
	 * selects channels by that mode.
	 */
	public static final class TxcChannel{
		Channel channel;
		TransactionMode mode;
		public TxcChannel(Channel channel, TransactionMode mode) {
			this.channel = channel;
			this.mode = mode;
		}
	}


	@Override
	public void sendResponse(long msgId, String serverAddress, Object msg) {
		logger.info("RmRpcClient sendResponse " + msg);
		// Goes through connect(), so a dropped channel is reopened and re-registered before the
		// response is written.
		super.sendResponse(msgId, connect(serverAddress), msg);
	}

	/**
	 * Wakes every millisecond, or earlier when mergeLock is notified, and for each address drains
	 * its queue into one merge message. msgs and msgIds are filled in the same order, which
	 * channelRead relies on. A failed send is only logged, and the drained requests are not put
	 * back. An interrupt ends the thread.
	 */
	public class Worker implements Runnable{
		RmRpcClient client;
		public Worker(RmRpcClient client){
			this.client = client;
		}
		@Override
		public void run() {
			while(workerRunning) {
				synchronized(mergeLock){
					try {
						mergeLock.wait(1);
					} catch (InterruptedException e) {
						return;
					}
				}
					// isSending stays true for the whole drain pass over all addresses and is
					// reset after it.
					isSending = true;
					for(String address:rmBasketMap.keySet()) {
						BlockingQueue<RpcMessage> basket = rmBasketMap.get(address);
						if(basket.isEmpty()) {
							continue;
						}
						TxcMergeMessage mergeMessage = new TxcMergeMessage();
						int idx = 0;
						while(!basket.isEmpty()) {
							RpcMessage msg = basket.poll();
							if(logger.isDebugEnabled() && msg.getBody() instanceof RegisterMessage) {
								logger.debug("poll msg:" + msg.getBody());
							}
							mergeMessage.msgs.add((TxcMessage)msg.getBody());
							mergeMessage.msgIds.add(msg.getId());
							idx++;
						}
						if(idx > 1 && logger.isDebugEnabled()) {
							logger.debug("msgs:" + idx);
							for(TxcMessage cm:mergeMessage.msgs) {
								logger.debug(cm.toString());
							}
							StringBuffer sb =new StringBuffer();
							for(long l:mergeMessage.msgIds) {
								sb.append("msgid:").append(l).append(";");
							}
							sb.append("\n");
							for(Long l:futures.keySet()) {
								sb.append("futures:").append(l).append(";");
							}
							logger.debug(sb.toString());
						}
						try{
						  // connect() can block here for the reconnect wait and a new registration
						  // before the merged batch is written.
						  sendRequest(client.connect(address),mergeMessage);
						}catch(Exception e) {
							logger.error("", "txc merge call failed", e);
						}
					}
					isSending = false;
			}
		}
		
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getCustomerKeys() {
		return customerKeys;
	}
	/**
	 * Read at each new connection, so a change affects only channels opened afterwards; existing
	 * channels keep their registered keys and mode.
	 */
	public void setCustomerKeys(String customerKeys) {
		this.customerKeys = customerKeys;
	}
	
}
