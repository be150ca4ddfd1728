/*
 * Adapts an intercepted AOP method call to TxcCallback, so a transaction template can run the
 * target method by calling callback(), which simply proceeds it.
 */
package com.taobao.txc.client.aop;

import com.taobao.txc.client.template.TxcCallback;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

class AtmtInvocation implements TxcCallback {

	final MethodInterceptor owner;
	final MethodInvocation invocation;

	AtmtInvocation(MethodInterceptor owner, MethodInvocation invocation) {
		this.owner = owner;
		this.invocation = invocation;
	}

	@Override
	public Object callback() throws Throwable {
		return invocation.proceed();
	}

}
