/*
 * Decides, for each intercepted call, whether the invoked method was declared transactional and,
 * if so, runs it through a transaction template in RT or ATMT mode; otherwise the call proceeds
 * unchanged. The constructor fills the lookup map with signature strings. findTransaction resolves
 * a Method first by identity and then by signature, and caches the answer (including the
 * NO_TRANSACTION sentinel) under the Method itself. Because of that cache, each Method pays for
 * the signature build and the lock at most once. The per-group disabled switch is read on every
 * call, so changing it needs no new interceptor.
 */
package com.taobao.txc.client.aop;

import com.taobao.txc.rpc.impl.RpcClient;
import com.taobao.txc.client.aop.annotation.TxcModel;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.client.template.TxcTransactionTemplate;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.common.util.text.StringHelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class TransactionInterceptor implements MethodInterceptor {
    private static final LoggerWrap log = LoggerInit.logger;

    private final TxcTransactionTemplate executor = new TxcTransactionTemplate();

    /**
     * Keys are signature strings, and each Method resolved through one is added beside it, so
     * other Method objects of the same signature still find it. The map is replaced, never
     * modified, so readers need no lock.
     */
    private volatile HashMap<Object,TxcTransaction> transactionsByMethod;

    /**
     * Sentinel compared by identity (!=), never by equals; caching it under a Method makes later
     * calls for non-transactional methods a single map hit.
     */
    protected final static TxcTransaction NO_TRANSACTION = new DefaultTxcTransaction();

    /**
     * Two descriptors with the same name and parameter types yield the same key, so the later
     * one's annotation replaces the earlier one; the declaring class is not part of the key.
     */
    public TransactionInterceptor(List<MethodDesc> txcMethodList) {
        transactionsByMethod = new HashMap<Object, TxcTransaction>();
        for (MethodDesc t : txcMethodList) {
            log.info("add:" + t.getM());
            transactionsByMethod.put(methodKey(t.getM()), t.getTrasactionAnnotation());
        }
    }

    @Override
    public Object invoke(final MethodInvocation methodInvocation) throws Throwable {
        TxcTransaction txcTransaction = findTransaction(methodInvocation);

        if (txcTransaction != NO_TRANSACTION) {
            // Checked only after a match, so a disabled group still runs transactional methods,
            // just without the template.
            if (ConfigManager.getInstance().isDisabled(RpcClient.getVgroup())) {
                return methodInvocation.proceed();
            }

            // Any type other than RT or ATMT falls through to the plain proceed below.
            if (txcTransaction.type() == TxcModel.RT) {
                return executor.runRT(new RtInvocation(this, methodInvocation), txcTransaction.effectiveTime());
            } else if (txcTransaction.type() == TxcModel.ATMT) {
                // An appName of "default" is passed as null; any other value is passed as given.
                return executor.runATMT(new AtmtInvocation(this, methodInvocation), txcTransaction.timeout(), "default".equals(txcTransaction.appName()) ? null : txcTransaction.appName(),
                        StringHelper.describeMethod(methodInvocation.getMethod()));
            }
        }

        return methodInvocation.proceed();
    }

    /**
     * Builds name plus parameter class names, e.g. foo(int, String) gives
     * "foo(int,java.lang.String)" and a no-arg foo gives "foo()".
     */
    private static String methodKey(Method method) {
        StringBuilder sbuf = new StringBuilder();
        String name = method.getName();
        Class<?>[] args = method.getParameterTypes();

        sbuf.append(name);
        sbuf.append("(");

        int i = 0;
        for (Class<?> argClass : args) {
            sbuf.append(argClass.getName());

            // Pre-increment counts parameters already appended, so a comma goes only between them:
            // for 2 parameters, i becomes 1 (< 2, comma), then 2 (no comma).
            if (++i < args.length) {
                sbuf.append(",");
            }
        }
        sbuf.append(")");

        return sbuf.toString();
    }

    /**
     * Double-checked lookup: the unlocked read uses the current map, and only a miss takes the
     * lock.
     */
    protected TxcTransaction findTransaction(MethodInvocation methodInvocation){
        TxcTransaction txcTransaction = transactionsByMethod.get(methodInvocation.getMethod());
        if (txcTransaction == null) {
            synchronized (this) {
                // Re-read under the lock because another thread may have installed this Method
                // while this one waited.
                txcTransaction = transactionsByMethod.get(methodInvocation.getMethod());
                if (txcTransaction == null) {
                    String methodKey = methodKey(methodInvocation.getMethod());
                    txcTransaction = transactionsByMethod.get(methodKey);
                    if (txcTransaction == null) {
                        txcTransaction = NO_TRANSACTION;
                    }

                    // copy-on-write: add the resolved Method beside the string key
                    HashMap<Object, TxcTransaction> newTransactionsByMethod = new HashMap<Object, TxcTransaction>();
                    newTransactionsByMethod.putAll(transactionsByMethod);
                    newTransactionsByMethod.put(methodInvocation.getMethod(), txcTransaction);

                    // The new map is complete before this volatile write, so a reader sees either
                    // the old map or the full new one.
                    transactionsByMethod = newTransactionsByMethod;
                }
            }
        }

        if(log.isDebugEnabled()) {
            if(txcTransaction != NO_TRANSACTION) {
                log.debug("Y:" + methodInvocation.getMethod());
            } else {
                log.debug("N:" + methodInvocation.getMethod());
            }
        }
        return txcTransaction;
    }

}
