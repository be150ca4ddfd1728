/*
 * Gives programs a shared transaction handle over TxcClient in mode 1, which means client role
 * plus AT resource management. begin, commit and rollback are forwarded to the client's
 * transaction manager, and begin names the transaction after the method that called it.
 */
package com.taobao.txc.client;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.spring.CommonClient;

import org.apache.commons.lang.StringUtils;

public class TxcTransaction extends CommonClient {
    private TxcClient txcClient = null;
    private String txcVgroup = null;

    private static volatile TxcTransaction _instance;

    /**
     * Arguments are checked on every call, but only the first successful call creates the
     * instance. The vgroup serves as both app name and server group, and no instance set is
     * passed.
     */
    public static TxcTransaction getInstance(String txcVgroup, String accessKey, String secretKey) {
        if (StringUtils.isEmpty(txcVgroup) || StringUtils.isEmpty(accessKey) || StringUtils.isEmpty(secretKey)) {
            throw new RuntimeException("input parameter for create TxcTransaction is invalid!");
        }

        if (_instance == null) {
            synchronized (TxcTransaction.class) {
                if (_instance == null) {
                    TxcClient txcClient = TxcClient.getInstance(txcVgroup, txcVgroup, 1, null, accessKey, secretKey, 0);
                    TxcTransaction instance = new TxcTransaction();
                    instance.txcClient = txcClient;
                    instance.txcVgroup = txcVgroup;
                    _instance = instance;
                }
            }
        }
        return _instance;
    }

    /**
     * 用户自行创建
     *
     * @param txcAppName
     * @param txcServerGroup
     * @return
     */
    public static TxcTransaction getInstance(String txcAppName, String txcServerGroup) {
        if (StringUtils.isEmpty(txcAppName) || StringUtils.isEmpty(txcServerGroup)) {
            throw new RuntimeException("input parameter for create TxcTransaction is invalid!");
        }

        if (_instance == null) {
            synchronized (TxcTransaction.class) {
                if (_instance == null) {
                    TxcClient txcClient = TxcClient.getInstance(txcAppName, txcServerGroup, 1);
                    TxcTransaction instance = new TxcTransaction();
                    instance.txcClient = txcClient;
                    instance.txcVgroup = txcAppName;
                    _instance = instance;
                }
            }
        }
        return _instance;
    }

    /**
     * For the name to be the user's method, begin must be called directly from that method.
     */
    public void begin(long timeout) throws TxcException {
        String txcInst = getMethodFullName();
        //交给事务管理器进行处理
        txcClient.getTxcTransactionManager().begin(timeout, this.txcVgroup, txcInst);

    }

    public void commit() throws TxcException {
        txcClient.getTxcTransactionManager().commit();
    }

    public void rollback() throws TxcException {
        txcClient.getTxcTransactionManager().rollback();
    }

    /**
     * Index 0 is getStackTrace itself, 1 is this method, 2 is begin and 3 is begin's caller. For
     * example, if OrderService.place calls begin, the result is "OrderService.place".
     */
    private String getMethodFullName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (stackTraceElements.length < 4) {
            throw new RuntimeException("caller stack is incomplete!");
        }
        StackTraceElement e = stackTraceElements[3];
        return e.getClassName() + "." + e.getMethodName();
    }
}
