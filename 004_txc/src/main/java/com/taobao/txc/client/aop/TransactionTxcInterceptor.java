package com.taobao.txc.client.aop;

import com.taobao.txc.client.TxcClientContext;
import com.taobao.txc.client.aop.annotation.TxcModel;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.client.template.TxcCallback;
import com.taobao.txc.client.template.TxcTransactionTemplate;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.util.string.TxcString;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Runs the methods annotated with @TxcTransaction through TxcTransactionTemplate: an ATMT method
 * in a global transaction that commits when it returns and rolls back when it throws, an RT method
 * in a retry branch. Other methods, and ATMT methods while txc is disabled, are called plainly.
 */
public class TransactionTxcInterceptor implements MethodInterceptor {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * One template is shared by all intercepted calls.
     */
    private final TxcTransactionTemplate template = new TxcTransactionTemplate();

    /**
     * Keyed by method name and parameter types, e.g. "pay(java.lang.String,int)", so a call
     * through any proxy of the class finds its annotation.
     */
    private final HashMap<String, MethodDesc> methodDescs = new HashMap<String, MethodDesc>();

    public TransactionTxcInterceptor(List<MethodDesc> methodDescList) {
        for (MethodDesc desc : methodDescList) {
            logger.info("add:" + desc.getM());
            // Overloads get separate keys. Methods with the same name and parameter types, even on
            // different classes, share one key, and the last one added wins.
            methodDescs.put(methodKey(desc.getM()), desc);
        }
    }

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        MethodDesc desc = methodDescs.get(methodKey(invocation.getMethod()));
        if (desc == null) {
            // Methods without an entry run with no transaction at all.
            return invocation.proceed();
        }
        TxcTransaction anno = desc.getTrasactionAnnotation();
        TxcCallback callback = new TxcCallback() {
            @Override
            public Object callback() throws Throwable {
                return invocation.proceed();
            }
        };
        // RT is checked before the disabled flag, so RT methods still go through the template when
        // txc is disabled.
        if (anno.type() == TxcModel.RT) {
            return template.runRT(callback, anno.effectiveTime());
        }
        if (TxcClientContext.isTxcDisabled()) {
            return invocation.proceed();
        }
        // "default" leaves the application name to the client.
        String appName = "default".equals(anno.appName()) ? null : anno.appName();
        return template.runATMT(callback, anno.timeout(), appName, TxcString.makeTxcAnnoMethodStr(desc.getM()));
    }

    private static String methodKey(Method method) {
        StringBuilder sb = new StringBuilder(method.getName()).append('(');
        Class<?>[] paramTypes = method.getParameterTypes();
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Class.getName gives JVM names for arrays, so int[] becomes "[I"; the return type is
            // not part of the key.
            sb.append(paramTypes[i].getName());
        }
        return sb.append(')').toString();
    }
}
