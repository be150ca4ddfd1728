/*
 * Intercepts method calls and routes each one through a TxcTransactionTemplate according to the
 * TxcTransaction configured for its signature. Configuration is keyed by a text signature at
 * construction. findTransaction resolves a call's Method to that entry once and caches the result,
 * caching misses as defaultTransaction. invoke then runs RT calls through runRT and ATMT calls
 * through runATMT unless setDisabled has switched them off; everything else proceeds directly.
 */
package com.taobao.txc.client.aop;

import com.taobao.txc.client.aop.annotation.TxcModel;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.client.control.TxcSwitchable;
import com.taobao.txc.client.template.TxcTransactionTemplate;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.util.text.StringHelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Runs configured methods inside an RT or ATMT transaction.
 */
public class TxcTransactionInterceptor implements TxcSwitchable, MethodInterceptor {

	private static final LoggerWrap logger = LoggerInit.logger;

	private final TxcTransactionTemplate executor = new TxcTransactionTemplate();

	/**
	 * Keys start as strings from buildMethodKey; each Method resolved through one is added beside
	 * it, so other Method objects of the same signature still find it. The whole map is swapped,
	 * never edited in place, so readers without the lock see a complete map.
	 */
	private volatile HashMap<Object, TxcTransaction> methodTransactions = new HashMap<Object, TxcTransaction>();

	/**
	 * Set by setDisabled; it suppresses only ATMT, so RT calls still run through the template.
	 */
	private volatile boolean disabled = false;

	/**
	 * Sentinel for methods with no configuration; it is compared by identity and cached as the
	 * result of a miss.
	 */
	protected static final TxcTransaction defaultTransaction = new DefaultTxcTransaction();

	public TxcTransactionInterceptor(List<MethodDesc> configs) {
		for (MethodDesc config : configs) {
			logger.info("add:"+config.getM());
			methodTransactions.put(buildMethodKey(config.getM()), config.getTrasactionAnnotation());
		}
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		TxcTransaction txc = findTransaction(invocation);

		if (txc != defaultTransaction) {
			if (txc.type() == TxcModel.RT) {
				return executor.runRT(new RtInvocation(this, invocation), txc.effectiveTime());
			} else if (!disabled && txc.type() == TxcModel.ATMT) {
				// An appName of "default" is passed as null, and StringHelper builds the method
				// description.
				return executor.runATMT(new AtmtInvocation(this, invocation), txc.timeout(),
						"default".equals(txc.appName()) ? null : txc.appName(), StringHelper.describeMethod(invocation.getMethod()));
			}
		}

		return invocation.proceed();
	}

	/**
	 * Builds name(paramType,...) from the method name and the class names of its parameters,
	 * leaving out the declaring class and return type; for example, foo(String, int) gives
	 * foo(java.lang.String,int).
	 */
	private static String buildMethodKey(Method method) {
		StringBuilder sb = new StringBuilder();
		String name = method.getName();

		Class<?>[] paramTypes = method.getParameterTypes();
		sb.append(name);
		sb.append("(");

		int i = 0;
		for (Class<?> paramType : paramTypes) {
			sb.append(paramType.getName());

			// A comma goes only between parameters, so a method with no arguments yields name().
			if (++i < paramTypes.length)
				sb.append(",");

		}
		sb.append(")");

		return sb.toString();
	}

	protected TxcTransaction findTransaction(MethodInvocation invocation) {

		TxcTransaction transaction = methodTransactions.get(invocation.getMethod());
		if (transaction == null) {
			// Double-checked lookup: the second get inside the lock avoids rebuilding the map when
			// another thread has just cached this Method.
			synchronized (this) {
				transaction = methodTransactions.get(invocation.getMethod());
				if (transaction == null) {
					String key = buildMethodKey(invocation.getMethod());
					transaction = methodTransactions.get(key);
					if (transaction == null) {
						transaction = defaultTransaction;
					}
					// copy-on-write: add the resolved Method beside the string key
					HashMap<Object, TxcTransaction> tmp = new HashMap<Object, TxcTransaction>();
					tmp.putAll(methodTransactions);
					tmp.put(invocation.getMethod(), transaction);
					methodTransactions = tmp;
				}
			}
		}

		if (logger.isDebugEnabled()) {
			if (transaction != defaultTransaction) {
				logger.debug("Y:" + invocation.getMethod());
			} else {
				logger.debug("N:" + invocation.getMethod());
			}
		}

		return transaction;
	}

	@Override
	public void setDisabled(boolean isDisabled) {
		this.disabled = isDisabled;
	}
}
