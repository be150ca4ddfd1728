/*
 * Resource manager for MT branches, which are beans whose annotated methods have matching commit
 * and rollback methods. registerBranches maps each qualified branch name to a BranchInvoker and
 * then registers the comma-joined names with the RPC client. The branches map is later read by
 * branchCommit and branchRollback, so registration must come first. reportUdata either stores
 * application data in the context or sends it to the server synchronously.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.client.context.TxcContext2;
import com.taobao.txc.common.KeyUtil;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TrxLockOption;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ReportUdataMessage;
import com.taobao.txc.common.message.ReportUdataResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.AbstractResourceManager;
import com.taobao.txc.resourcemanager.MessageMergeManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ClassUtils;

public class MtResourceManager extends AbstractResourceManager {
	private static final LoggerWrap logger = LoggerInit.logger;
	/**
	 * Counts constructions across the JVM, so that a second instance fails.
	 */
	private static AtomicInteger instanceCount = new AtomicInteger(0);
	/**
	 * Maps a qualified branch name to its invoker. Filled only by registerBranches and read on
	 * commit and rollback.
	 */
	private final Map<String, BranchInvoker> branches = new HashMap<String, BranchInvoker>();
	/**
	 * Maps a class name to the bean that holds its annotated methods.
	 */
	private Map<String, Object> branchObjects = new HashMap<String, Object>();
	boolean registered = false;
	private String prefix;
	private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private static int refreshIntervalSeconds = 3600;

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * With prefix "pay", the name "deduct" becomes "pay.deduct". A null prefix leaves the name
	 * unchanged.
	 */
	String qualifyName(String mtName) {
		if (prefix == null) {
			return mtName;
		} else {
			return prefix + "." + mtName;
		}
	}

	/**
	 * 提供给spring bean配置定义用，在XML中必须定义成单例
	 */
	public MtResourceManager() {
		// getAndAdd returns the previous count, so only the first construction sees 0.
		if (instanceCount.getAndAdd(1) != 0) {
			throw new RuntimeException("Define MtResourceManager repeatedlly!");
		}
	}

	/**
	 * 提供给JAVA API的单例获取
	 */
	public static MtResourceManager getTxcResourceManager() {
		return (MtResourceManager) AbstractResourceManager.getResourceManager(
				"mt");
	}

	/**
	 * Clean-days setting configured for the current application name.
	 */
	final Integer getConfiguredValue() {
		String tag = TxcContext2.getAppName();
		ConfigManager configManager = ConfigManager.getInstance();
		return configManager.getCleanDays(tag);
	}

	public void registerBranches() {
		// The flag makes repeat calls return early, and it is set only after the keys are
		// registered with the RPC client.
		if (registered) {
			return;
		}
		try {
			StringBuilder serviceKeys = new StringBuilder();

			Set<String> classNames = branchObjects.keySet();
			for (String clazz : classNames) {
				Object branchObj = branchObjects.get(clazz);
				// The class is loaded by name, and only its public methods are scanned, including
				// inherited ones.
				Method[] methods = ClassUtils.getClass(clazz).getMethods();
				for (Method method : methods) {
					if (!method.isAnnotationPresent(MtBranch.class)) {
						continue;
					}
					MtBranch mtBranch = method.getAnnotation(MtBranch.class);
					// Names are joined with commas, for example "pay.a,pay.b".
					if (serviceKeys.length() != 0) {
						serviceKeys.append(",");
					}
					String qualifyName = qualifyName(mtBranch.name());
					serviceKeys.append(qualifyName);
					// A duplicate qualified name aborts registration, and the catch below wraps it
					// in another TxcException.
					if (this.branches.containsKey(qualifyName)) {
						throw new TxcException("mt branch name " + qualifyName + " conflicts.");
					}

					// Both methods are looked up on the bean's runtime class and must be public
					// with the parameters (String, long, String).
					Method commitMethod = (branchObj.getClass().getMethod(mtBranch.commitMethod(), String.class,
							long.class, String.class));
					Method rollbackMethod = branchObj.getClass().getMethod(mtBranch.rollbackMethod(),
							String.class, long.class, String.class);

					BranchInvoker branchInvoker = new BranchInvoker();
					branchInvoker.rollbackMethod = rollbackMethod;
					branchInvoker.commitMethod = commitMethod;
					branchInvoker.target = branchObj;
					branches.put(qualifyName, branchInvoker);
				}
			}

			// If no RPC client is set, the shared MtRmRpcClient is used. Its pool has 32 core and
			// 200 maximum threads and a queue of 20000, and when saturated the caller runs the
			// task.
			MessageMergeManager messageMerger = (MessageMergeManager) getRpcClient();
			if (messageMerger == null) {
				messageMerger = MtRmRpcClient.getInstance(new ThreadPoolExecutor(32, 200, 500, TimeUnit.SECONDS,
						new LinkedBlockingQueue<Runnable>(20000), new ThreadPoolExecutor.CallerRunsPolicy()));
			}
			messageMerger.registerServiceKeys(serviceKeys.toString());
			logger.info("register servicekey[" + serviceKeys.toString() + "] of mt to MtRmRpcClient");
			registered = true;

			// The shared scheduler refreshes the service keys first after 60 seconds and then
			// every 3600 seconds.
			scheduler.scheduleAtFixedRate(new ServiceKeyRefresher(this), 60,
					refreshIntervalSeconds, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new TxcException(e);
		}
	}

	/**
	 * 该uniqname是否已注册
	 */
	public boolean hasBranch(String uniqname) {
		return this.branches.containsKey(uniqname);
	}

	@Override
	public void branchCommit(String xid, long branchId, String resourceId, String applicationData,
	                         byte branchType, String extraData) {

		// resourceId must be a qualified name that registerBranches has mapped.
		branches.get(resourceId).commit(xid, branchId, applicationData);
	}

	public void rollbackBranch(String xid, long branchId, String resourceId, String applicationData,
	                           byte branchType) {
		// Rolls back without deleting transaction locks, using the same invoker lookup as commit.
		branchRollback(xid, branchId, resourceId, applicationData, branchType, TrxLockOption.NOT_DELETE_TRX_LOCK.value());
	}

	@Override
	public void branchRollback(String xid, long branchId, String resourceId, String applicationData,
	                           byte branchType, int clearTrxLock) {
		branches.get(resourceId).rollback(xid, branchId, applicationData);
	}

	public void setBranchObjects(Map<String, Object> branches) {
		this.branchObjects = branches;
	}

	/**
	 * 上报上下文信息给server
	 */
	public void reportUdata(String xid, long branchId, String name, String applicationData, boolean isAsyncMode) {
		// In async mode the data is only put into the context, and MtBranchInterceptor reads it
		// there after the try and reports it.
		if (isAsyncMode) {
			TxcContext.setApplicationData(applicationData);
			return;
		}
		ReportUdataMessage report = new ReportUdataMessage();
		report.setBranchId(branchId);
		report.setKey(name);
		report.setTranId(KeyUtil.getTransactionId(xid));
		report.setAppData(applicationData);
		try {
			logger.info("send report udata message:" + report);
			// Sent to the server address taken from the xid, with a 30000 timeout. A non-OK result
			// is thrown and then wrapped again by the catch below.
			ReportUdataResultMessage reply = (ReportUdataResultMessage) getRpcClient().sendSyncRequest(
					KeyUtil.getServerAddress(xid), report, 30000);
			if (reply.getResult() != ResultCode.OK.value()) {
				throw new TxcException(reply.getResult(), reply.getMsg());
			}
		} catch (Throwable e) {
			throw new TxcException(e);
		}

	}

	@Override
	public void queryReadLocks(String xid, long branchId, String name) {
		// Read locks do not apply to MT branches, so this always throws.
		throw new TxcException(
				"MtResourceManager unsupport queryReadLocks");
	}

}
