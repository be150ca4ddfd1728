/*
 * Adapts a TXC transaction manager to Seata's TransactionManager contract, loaded by Seata under
 * the name aliyunTM. begin asks the TxcTransactionManagerImpl singleton to start a global
 * transaction and returns the xid that TxcContext then holds. commit and rollback act only when
 * the given xid matches the one bound in Seata's RootContext. A TxcException from them becomes a
 * failed GlobalStatus, while any other Throwable becomes a TransactionException. One shared
 * instance sits in a static holder that callers can swap out through set.
 */
package com.taobao.txc.seata;

import com.taobao.txc.client.api.impl.TxcTransactionManagerImpl;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.exception.TxcUnSupportException;

import io.seata.common.loader.LoadLevel;
import io.seata.core.context.RootContext;
import io.seata.core.exception.TransactionException;
import io.seata.core.model.GlobalStatus;
import io.seata.core.model.TransactionManager;

/**
 * aliyun TxcTransactionManager to seata adatptor
 */
@LoadLevel(name = "aliyunTM", order = 100)
public class TransactionManagerAliyunAdaptor implements TransactionManager {

    /**
     * The holder class is initialized on the first get or set, so the default adaptor is created
     * lazily; INSTANCE is not final so that set can reassign it.
     */
    private static class SingletonHolder {
        private static TransactionManager INSTANCE = new TransactionManagerAliyunAdaptor();
    }

    public static TransactionManager get() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Replaces the instance that every later get returns, for all callers in the process.
     */
    public static void set(TransactionManager mock) {
        SingletonHolder.INSTANCE = mock;
    }

    @Override
    public String begin(String applicationId, String transactionServiceGroup, String name, int timeout) throws TransactionException {
        TxcTransactionManagerImpl txcTransactionManager = TxcTransactionManagerImpl.getInstance();
        try {
            // The TXC call takes the timeout first, unlike the Seata begin signature it serves.
            txcTransactionManager.begin(timeout, transactionServiceGroup, name);
        } catch (Throwable txce) {
            throw new TransactionException("Failed to begin on Aliyun GTS", txce);
        }

        // The xid comes from TxcContext after begin succeeds, not from the begin call itself.
        return TxcContext.getCurrentXid();
    }

    @Override
    public GlobalStatus commit(String xid) throws TransactionException {
        String xidInCurrentContext = RootContext.getXID();
        // With no xid bound, the check fails and the call throws; for example commit("a") with "b"
        // bound gives "Can NOT commit [a] while [b] bind in context".
        if (xidInCurrentContext != null && xidInCurrentContext.equals(xid)) {
            TxcTransactionManagerImpl txcTransactionManager = TxcTransactionManagerImpl.getInstance();
            try {
                txcTransactionManager.commit();
            } catch (TxcException txce) {
                return GlobalStatus.CommitFailed;
            } catch (Throwable txce) {
                throw new TransactionException("Failed to commit on Aliyun GTS", txce);
            }
            return GlobalStatus.Committed;
        }
        throw new TransactionException("Can NOT commit [" + xid
            + "] while [" + xidInCurrentContext + "] bind in context");
    }

    @Override
    public GlobalStatus rollback(String xid) throws TransactionException {
        String xidInCurrentContext = RootContext.getXID();
        // Same binding check as commit: rollback runs only for the xid currently in RootContext.
        if (xidInCurrentContext != null && xidInCurrentContext.equals(xid)) {
            TxcTransactionManagerImpl txcTransactionManager = TxcTransactionManagerImpl.getInstance();
            try {
                txcTransactionManager.rollback();
            } catch (TxcException txce) {
                return GlobalStatus.RollbackFailed;
            } catch (Throwable txce) {
                throw new TransactionException("Failed to rollback on Aliyun GTS", txce);
            }
            return GlobalStatus.Rollbacked;
        }
        throw new TransactionException("Can NOT rollback [" + xid
            + "] while [" + xidInCurrentContext + "] bind in context");
    }

    @Override
    public GlobalStatus getStatus(String s) throws TransactionException {
        throw new TxcUnSupportException("Not Support Yet");
    }

    @Override
    public GlobalStatus globalReport(String s, GlobalStatus globalStatus) throws TransactionException {
        throw new UnsupportedOperationException();
    }
}
