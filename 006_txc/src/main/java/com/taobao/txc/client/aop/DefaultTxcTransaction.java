package com.taobao.txc.client.aop;

import com.taobao.txc.client.aop.annotation.TxcModel;
import com.taobao.txc.client.aop.annotation.TxcTransaction;

import java.lang.annotation.Annotation;

/**
 * A @TxcTransaction with every member at its default value; the interceptors keep it as the
 * marker of methods that have no transaction configured.
 */
public class DefaultTxcTransaction implements TxcTransaction {

    @Override
    public int timeout() {
        // The tests pass the same 60000 as an explicit timeout.
        return 60000;
    }

    @Override
    public TxcModel type() {
        return TxcModel.ATMT;
    }

    @Override
    public int effectiveTime() {
        // 3600000 is 60 times the default timeout.
        return 3600000;
    }

    @Override
    public String appName() {
        return "default";
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        // An Annotation implementation must report its annotation interface here, or it matches no
        // @TxcTransaction lookup.
        return TxcTransaction.class;
    }
}
