/*
 * Discovers and dispatches manually written transaction branches. register() scans the class named
 * by each services key for methods annotated with MtBranch. For each one it resolves the named
 * prepare and commit methods on the service object and stores them as a BranchHandler under the
 * branch name. It then publishes the comma-joined names as service keys on an RpcClient. prepare
 * and commit look up the handler by branch name and pass resourceId as the sqls argument, so
 * register must run before any branch is driven.
 */
package com.taobao.txc.mt;

import com.taobao.txc.branch.BranchServiceBase;
import com.taobao.txc.branch.RpcClient;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.LockType;
import com.taobao.txc.common.exception.TxcException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ClassUtils;

public class MtResourceManager extends BranchServiceBase {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	/**
	 * Counts constructor calls across the process, so only the first construction succeeds.
	 */
	private static AtomicInteger instanceCount = new AtomicInteger(0);
	
	private final Map<String, BranchHandler> branches = new HashMap<String, BranchHandler>();
	
	boolean registered = false;

	public static MtResourceManager getInstance() {
		return (MtResourceManager)BranchServiceBase.getService("mt");
	}
	
	private Map<String, Object> services = new HashMap<String, Object>();
	
	public MtResourceManager() {
		// getAndAdd returns the old count and increments it: the first call sees 0 and proceeds,
		// leaving 1, and any later call sees at least 1 and throws.
		if (instanceCount.getAndAdd(1) != 0) {
			throw new RuntimeException("Define MtResourceManager repeatedlly!");
		}
	}
	
	public void register() {
		if (registered) {
			return;
		}
		
		try {
			StringBuilder sb = new StringBuilder();
			for (String c : services.keySet()) {
				Object object = services.get(c);
				// Annotations are read from the class named by the key, while the prepare and
				// commit methods are resolved on the runtime class of the stored object.
				Method[] methods = ClassUtils.getClass(c).getMethods();
				for (Method m: methods) {
					if (m.isAnnotationPresent(MtBranch.class)) {
						MtBranch branch = m.getAnnotation(MtBranch.class);
						
						// A comma goes before every name except the first, giving for example
						// "a,b".
						if (sb.length() != 0) {
							sb.append(",");
						}
						sb.append(branch.branchName());
						
						if (branches.containsKey(branch.branchName())) {
							throw new TxcException("mt branch name " + branch.branchName() + " conflicts.");
						}
						
						// getMethod finds only public methods with exactly (String, long, String)
						// parameters; a NoSuchMethodException is wrapped into a TxcException by
						// the outer catch.
						Method prepareMethod = object.getClass().getMethod(branch.prepareMethod(), String.class, long.class, String.class);						
						Method commitMethod = object.getClass().getMethod(branch.commitMethod(), String.class, long.class, String.class);
						
						BranchHandler handler = new BranchHandler();
						
						handler.prepareMethod = prepareMethod;
						handler.commitMethod = commitMethod;
						handler.target = object;
						
						branches.put(branch.branchName(), handler);
					}
				}
			}
			
			// When no inherited client is set, the MtRpcClient singleton is used. It is built with
			// 32 core and 200 maximum threads, a 500-second keep-alive and a 20000-task queue, and
			// when saturated it runs tasks on the calling thread.
			RpcClient client = (RpcClient)rpcClient;
			if (client == null) {
				client = MtRpcClient.getInstance(new ThreadPoolExecutor(32, 200, 500, TimeUnit.SECONDS,
			            new  LinkedBlockingQueue<Runnable>(20000), new ThreadPoolExecutor.CallerRunsPolicy()));
					
			}
			client.setServiceKeys(sb.toString());
			logger.info("register servicekey of mt to MtRmRpcClient");
			
			// Set only after every branch is stored and the keys are published.
			registered = true;
		} catch (Exception e) {
			throw new TxcException(e);
		}
	}
	
	public boolean hasBranch(String name) {
		return branches.containsKey(name);
	}
	
	@Override
	public void prepare(String xid, long branchId, String branchName,
			String resourceId, byte flags, String lockStrategy) {
		// An unregistered branchName yields a null handler and a NullPointerException; flags and
		// lockStrategy are not used.
		branches.get(branchName).prepare(xid, branchId, resourceId);
	}

	public void prepareKeepLock(String xid, long branchId, String branchName,
			String resourceId, byte flags) {
		// Passes the NOT_DELETE_TRX_LOCK value as lockStrategy, which prepare ignores.
		prepare(xid, branchId, branchName, resourceId, flags, LockType.NOT_DELETE_TRX_LOCK.value());
	}

	@Override
	public void commit(String xid, long branchId, String branchName, String resourceId, byte flags, int processFlags) {
		branches.get(branchName).commit(xid, branchId, resourceId);
	}

	@Override
	public void queryReadLocks(String xid, long branchId, String allLocks) {
		throw new TxcException("MtResourceManager unsupport queryReadLocks");
	}

	@Override
	public void addWriteLocks(String xid, long branchId, String sqls) {
		throw new TxcException("MtResourceManager unsupport addWriteLocks");
	}
}
