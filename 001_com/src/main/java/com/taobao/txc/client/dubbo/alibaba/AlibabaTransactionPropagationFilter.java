/*
 * Dubbo filter, active on both provider and consumer sides, that carries a TXC transaction id
 * across RPC calls. When the thread already holds an xid, the filter copies it and the
 * begin/commit counts from context user data into the RPC attachments. Otherwise, if an xid
 * arrived in the attachments, it binds that xid and its counts to the thread for the invocation
 * and unbinds it afterwards.
 */
package com.taobao.txc.client.dubbo.alibaba;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.context.TxcContextOperateHelper;

@Activate(group = { "provider", "consumer" }, order = 100)
public class AlibabaTransactionPropagationFilter implements Filter {
    private static final LoggerWrap LOGGER = LoggerInit.logger;

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // The thread's own xid takes priority: an incoming attachment xid is bound only when this
        // is null.
        String xid = TxcContext.getCurrentXid();
        String rpcXid = RpcContext.getContext().getAttachment("TXC_XID");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("xid in RootContext[" + xid + "] xid in RpcContext[" + rpcXid + "]");
        }
        // Marks that this call bound the incoming xid, so the finally block undoes only that case.
        boolean bind = false;
        if (xid != null) {
            RpcContext.getContext().setAttachment("TXC_XID", xid);
            RpcContext.getContext().setAttachment("BEGIN_COUNT", TxcContextOperateHelper.getUserData("BEGIN_COUNT"));
            RpcContext.getContext().setAttachment("COMMIT_COUNT", TxcContextOperateHelper.getUserData("COMMIT_COUNT"));
        } else if (rpcXid != null) {
            TxcContext.bind(rpcXid, null);
            TxcContextOperateHelper.putUserData("BEGIN_COUNT", RpcContext.getContext().getAttachment("BEGIN_COUNT"));
            TxcContextOperateHelper.putUserData("COMMIT_COUNT", RpcContext.getContext().getAttachment("COMMIT_COUNT"));
            bind = true;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("bind[" + rpcXid + "] to RootContext: " + TxcContext.getBeginCount() + "/" + TxcContext.getCommitCount());
            }
        }

        try {
            return invoker.invoke(invocation);
        } finally {
            if (bind) {
                String unbindXid = TxcContext.suspendTxcTransaction();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("unbind[" + unbindXid + "] from RootContext");
                }
                // rpcXid cannot be null here, since bind is only set in the branch where it was
                // non-null; the comparison ignores case.
                if (!rpcXid.equalsIgnoreCase(unbindXid)) {
                    LOGGER.warn("xid in change during RPC from " + rpcXid + " to " + unbindXid);
                    // The invocation changed the xid, so a non-null new xid is put back on the
                    // thread rather than dropped.
                    if (unbindXid != null) {
                        TxcContext.resumeTxcTransaction(unbindXid);
                        LOGGER.warn("bind [" + unbindXid + "] back to RootContext");
                    }
                } else {
                    // Same xid came back, so only the reenter counter is cleared.
                    TxcContext.clearReenterCounter();
                }
            }
        }
    }
}
