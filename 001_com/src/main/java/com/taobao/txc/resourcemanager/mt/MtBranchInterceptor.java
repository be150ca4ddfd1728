/*
 * Intercepts method calls made inside a distributed transaction and turns two kinds of call into
 * phase-two branches: methods annotated with MtBranch, and message-producer send calls matched by
 * their signature. For these it registers a branch with the MT resource manager, may inject the
 * xid and branch id as the first two arguments, and records "xid:branchId" in a thread-local. It
 * then runs the method with the transaction suspended and reports the outcome. If reporting fails
 * and user data was collected, the branch is rolled back. Calls made outside a transaction pass
 * straight through, and any other call inside one runs with the transaction suspended.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.resourcemanager.mt.service.MtServiceTaskImpl;
import com.taobao.txc.rpc.impl.RpcClient;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class MtBranchInterceptor implements MethodInterceptor{
	private MtResourceManager resourceManager = null;
	private final static LoggerWrap logger = LoggerInit.logger;

	public MtBranchInterceptor() {
		this.resourceManager = MtResourceManager.getTxcResourceManager();
	}

	public MtBranchInterceptor(String env) {
		this.resourceManager = MtResourceManager.getTxcResourceManager();
		resourceManager.setEnv(env);
	}
    
	/**
	 * Requires at least two arguments, with a String first parameter and a primitive long second
	 * one. For example, (String, long, Order) qualifies, but (String, Long) does not, because the
	 * boxed type's name is "java.lang.Long".
	 */
	private boolean isXidAndBranchIdRequiredMethod(MethodInvocation invocation) {
    	if (invocation.getArguments().length < 2) {
    		return false;
    	}
    	
    	boolean xid = invocation.getMethod().getParameterTypes()[0].getName().equals("java.lang.String");
    	boolean bid= invocation.getMethod().getParameterTypes()[1].getName().equals("long");

    	return xid && bid;
	}

	/**
	 * Matches on the method name, the return type name and a single parameter type name, all
	 * compared as strings, so the messaging classes need not be loadable for the check.
	 */
	private boolean isMQProducerSend(MethodInvocation invocation) {
		return
				invocation.getMethod().getName().equals(MTContext.BUILDIN_SUPPORT_com_aliyun_openservices_ons_api_Producer_send_METHOD_NAME) &&
				invocation.getMethod().getReturnType() != null &&
				invocation.getMethod().getReturnType().getName().equals(MTContext.BUILDIN_SUPPORT_com_aliyun_openservices_ons_api_Producer_send_RETURN_TYPE_NAME) &&
				invocation.getMethod().getParameterTypes().length == 1 &&
				invocation.getMethod().getParameterTypes()[0].getName().equals(MTContext.BUILDIN_SUPPORT_com_aliyun_openservices_ons_api_Producer_send_PARAM_TYPE_NAME);
	}
	
	/** 是否默认提交 */
	private Boolean defaultMtStatus = null;
	
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		// Outside a transaction the call is not intercepted at all.
		if (!TxcContext.inTxcTransaction()) {
			return invocation.proceed();
		}

		Method method = invocation.getMethod();
		MtBranch mtBranch = method.getAnnotation(MtBranch.class);

		// deal with build-in support
		boolean mqProducerSend = false;
		if (mtBranch == null) {
			mqProducerSend = isMQProducerSend(invocation);
		}
		// A call that is neither annotated nor a producer send runs with the transaction suspended
		// and resumed in finally, so it is not registered as a branch.
		if (mtBranch == null && !mqProducerSend) {
			String key = TxcContext.suspendTxcTransaction();
			Object object = null;
			try{
				object = invocation.proceed();
			}finally{
				TxcContext.resumeTxcTransaction(key);	
			}
			return object;
		}

		String resourceKey = null;
		if (mtBranch != null) {
			// The resource key comes from the annotation's name, resolved through the resource
			// manager.
			resourceKey = resourceManager.getResourceKey(mtBranch.name());
		} else {
			if (mqProducerSend) {
				resourceKey = MTContext.BUILDIN_SUPPORT_com_aliyun_openservices_ons_api_Producer_send_RESOURCE_KEY;
			} else {
				throw new TxcException("Should Never Happen: can NOT find resourceKey for " + invocation);
			}
		}

		String xid = TxcContext.getCurrentXid();
		long branchId = 0L;
		long start = System.currentTimeMillis();
		try {
			logger.info("register MT branch by #" + method + ", resourceKey: " + resourceKey + ", xid: " + xid);
			// MT branches register in phase-two commit mode and pass null as the second argument.
			branchId = resourceManager.register(resourceKey, null, CommitMode.COMMIT_IN_PHASE2);
			if (isXidAndBranchIdRequiredMethod(invocation)) {
				// Overwrites the caller's first two values in the invocation's argument array
				// before proceed, so the try method receives the real xid and branch id.
				invocation.getArguments()[0] = xid;
				invocation.getArguments()[1] = new Long(branchId);
				logger.info("MT Try invocation: " + invocation + ", xid: " + xid + ", bid: " + branchId);
			} else {
				logger.info("MT Try invocation: " + invocation + ", without xid & bid");
			}

			MtServiceTaskImpl.getThreadlocalfullxid().set(xid + ":" + branchId);
		} finally{
			// The cost is logged even when registration throws, and in that case the branch id
			// shown is 0.
			logger.info(String.format("[%s] [%d:%d] register MT branch, cost %d ms.", resourceKey, TxcContext.getTransactionId(), branchId, System.currentTimeMillis() - start));
		}

		// The try method runs with the transaction suspended, and any user data it records is
		// collected afterwards with removeMtUdata.
		String key = TxcContext.suspendTxcTransaction();
		Object res = null;
		try{
			res = invocation.proceed();
		}catch(Exception e){
			// User data is removed before the transaction is resumed, so it is consumed exactly
			// once by this call.
			String udata = TxcContext.removeMtUdata();
			TxcContext.resumeTxcTransaction(key);	
			try{
				// The status reported after a failed try is this configured default for the
				// client's vgroup, not false. It is looked up on first failure and cached in the
				// field for later calls.
				if(defaultMtStatus == null){
					defaultMtStatus = new Boolean(TxcConfigHolder.getInstance().getDefaultMtStatus(RpcClient.getVgroup()));
				}
				
				resourceManager.reportStatus(branchId, defaultMtStatus, resourceKey, udata);
				logger.info(String.format("[%s] [%d:%d] reportStatus %b, cost %d ms.", resourceKey, TxcContext.getTransactionId(), branchId, defaultMtStatus, System.currentTimeMillis() - start));
			}catch(Exception ee){
				// A failed report leads to a rollback only when user data exists; either way, the
				// try method's original exception is rethrown below.
				if(udata != null){
					logger.info(String.format("[%s] [%d:%d] try failed, and report status failed, cost %d ms.", resourceKey, TxcContext.getTransactionId(), branchId, System.currentTimeMillis() - start));
					// The rollback runs with the transaction suspended again and is resumed in
					// finally, even if the rollback throws.
					key = TxcContext.suspendTxcTransaction();
					try {
						resourceManager.branchRollback(xid, branchId, resourceKey, udata, (byte)CommitMode.COMMIT_IN_PHASE2.getValue());
					} finally {
						TxcContext.resumeTxcTransaction(key);
					}
				}
			}
			throw e;
		}
		String udata = TxcContext.removeMtUdata();
		TxcContext.resumeTxcTransaction(key);

		try{
			// Success is reported as true; if the report fails, the branch is rolled back when
			// user data exists, and the report error then propagates.
			resourceManager.reportStatus(branchId, true, resourceKey, udata);
			logger.info(String.format("[%s] [%d:%d] reportStatus true, cost %d ms.", resourceKey, TxcContext.getTransactionId(), branchId, System.currentTimeMillis() - start));
		}catch(Exception ee){
			if(udata != null){
				logger.info(String.format("[%s] [%d:%d] try success, but report status failed, cost %d ms.", resourceKey, TxcContext.getTransactionId(), branchId, System.currentTimeMillis() - start));
				key = TxcContext.suspendTxcTransaction();
				try {
					resourceManager.branchRollback(xid, branchId, resourceKey, udata, (byte)CommitMode.COMMIT_IN_PHASE2.getValue());
				} finally {
					TxcContext.resumeTxcTransaction(key);
				}
			}
			// The caller sees this failure even though the try method itself succeeded.
			throw ee;
		}
		return res;
	}
}
