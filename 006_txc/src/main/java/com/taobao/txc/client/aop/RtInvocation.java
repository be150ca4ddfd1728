package com.taobao.txc.client.aop;

import com.taobao.txc.client.executor.TxcCallback;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Callback that continues the intercepted call when the executor runs an RT transaction.
 */
class RtInvocation implements TxcCallback {

	final TxcTransactionInterceptor owner;
	final MethodInvocation invocation;

	RtInvocation(TxcTransactionInterceptor owner, MethodInvocation invocation) {
		this.owner = owner;
		this.invocation = invocation;
	}

	@Override
	public Object call() throws Throwable {
		return invocation.proceed();
	}

}
