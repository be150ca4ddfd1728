/*
 * Pairs a method with its TxcTransaction annotation, as the scanner builds them for
 * TransactionTxcInterceptor.
 */
package com.taobao.txc.client.aop;

import com.taobao.txc.client.aop.annotation.TxcTransaction;

import java.lang.reflect.Method;

public class MethodDesc {

    private TxcTransaction trasactionAnnotation;
    private Method m;

    public MethodDesc(TxcTransaction trasactionAnnotation, Method m) {
        this.trasactionAnnotation = trasactionAnnotation;
        this.m = m;
    }

    public TxcTransaction getTrasactionAnnotation() {
        return trasactionAnnotation;
    }

    public Method getM() {
        return m;
    }
}
