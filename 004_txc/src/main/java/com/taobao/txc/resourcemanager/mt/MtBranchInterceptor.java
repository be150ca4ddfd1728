/*
 * Turns each call annotated with MtBranch into a manual-transaction branch. It registers the
 * branch under the annotation's name, writes the xid and branch id into the call's first two
 * arguments, and runs the call with the global transaction suspended. Afterwards it reports the
 * outcome together with any user data the call stored in TxcContext. Calls without the annotation
 * also run with the transaction suspended. When the status report itself fails and user data
 * exists, the branch is rolled back locally before the exception is rethrown.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.resourcemanager.ResourceManager;
import com.taobao.txc.resourcemanager.mt.service.MtServiceTaskImpl;
import com.taobao.txc.rpc.impl.RpcClient;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class MtBranchInterceptor implements MethodInterceptor {

    private ResourceManager resourceManager;
    private final static LoggerWrap logger = LoggerInit.logger;
    /**
     * Status reported when the branch call throws; it is read from configuration for the current
     * vgroup on the first failure and then cached for this interceptor's lifetime.
     */
    private Boolean defaultMtStatus = null;

    public MtBranchInterceptor() {
        this.resourceManager = MtResourceManager.getTxcResourceManager();
    }

    public Object invoke(MethodInvocation invocation) throws Throwable {
        if ( !invocation.getMethod().isAnnotationPresent(MtBranch.class)) {

            // Suspension keeps the called code from seeing the global transaction, and the finally
            // block restores it even if the call throws.
            String key = TxcContext.suspendTxcTransaction();
            Object object = null;

            try {
                object = invocation.proceed();
            } finally {
                TxcContext.resumeTxcTransaction(key);
            }
            return object;
        }

        MtBranch mtBranch = null;
        String xid = TxcContext.getCurrentXid();
        long branchId = 0;
        long start = System.currentTimeMillis();

        try {
            mtBranch = invocation.getMethod().getAnnotation(MtBranch.class);
            // Registered for phase-two commit with no lock keys, under the branch name that
            // MtResourceManager maps to commit and rollback methods.
            branchId = this.resourceManager.register(mtBranch.name() , null, CommitMode.COMMIT_IN_PHASE2);

            // This overwrites the first two arguments, so annotated methods must take the xid and
            // the branch id in those positions; for example, xid X and branch 7 also set the
            // thread-local full id to "X:7".
            invocation.getArguments()[0] = xid;
            invocation.getArguments()[1] = new Long(branchId);
            MtServiceTaskImpl.getThreadlocalfullxid().set(xid+":"+branchId);
        } finally {
            logger.info(String.format("[%s] [%d:%d] regist mt branch, cost %d ms.", mtBranch.name(), TxcContext.getTransactionId(), branchId, System.currentTimeMillis() - start));
        }

        String key = TxcContext.suspendTxcTransaction();
        Object res = null;

        try {
            res = invocation.proceed();
        }catch(Exception e){
            // User data is taken out of the context before the transaction is resumed, and is then
            // sent with this branch's report.
            String udata = TxcContext.removeMtUdata();
            // reset context
            TxcContext.resumeTxcTransaction(key);

            try {
                if (defaultMtStatus == null) {
                    defaultMtStatus = new Boolean(TxcConfigHolder.getInstance().getDefaultMtStatus(RpcClient.getVgroup()));
                }
                this.resourceManager.reportStatus(branchId, defaultMtStatus, mtBranch.name(), udata);
                logger.info(String.format("[%s] [%d:%d] reportStatus %b, cost %d ms.", mtBranch.name(), TxcContext.getTransactionId(), branchId, defaultMtStatus, System.currentTimeMillis() - start));
            }catch(Exception ee) {
                if ( udata != null ){
                    logger.info(String.format("[%s] [%d:%d] try failed, and report status failed, cost %d ms.", mtBranch.name(), TxcContext.getTransactionId(), branchId,System.currentTimeMillis() - start));
                    key = TxcContext.suspendTxcTransaction();
                    // Rollback runs with the transaction suspended and only when user data exists;
                    // the caller still receives the original failure of the business call.
                    this.resourceManager.branchRollback(xid, branchId, mtBranch.name(), udata, (byte) CommitMode.COMMIT_IN_PHASE2.getValue());
                    TxcContext.resumeTxcTransaction(key);
                }
            }
            throw e;
        }
        String udata = TxcContext.removeMtUdata();

        TxcContext.resumeTxcTransaction(key);

        try {
            // A successful call always reports true, regardless of the configured default.
            this.resourceManager.reportStatus(branchId, true, mtBranch.name(), udata);
            logger.info(String.format("[%s] [%d:%d] reportStatus true, cost %d ms.", mtBranch.name(), TxcContext.getTransactionId(), branchId, System.currentTimeMillis() - start));
        }catch(Exception ee) {
            if ( udata != null ){
                logger.info(String.format("[%s] [%d:%d] try success, but report status failed, cost %d ms.", mtBranch.name(), TxcContext.getTransactionId(), branchId,System.currentTimeMillis() - start));
                key = TxcContext.suspendTxcTransaction();
                this.resourceManager.branchRollback(xid, branchId, mtBranch.name(), udata, (byte) CommitMode.COMMIT_IN_PHASE2.getValue());
                TxcContext.resumeTxcTransaction(key);
            }
            // The report failure is rethrown after the optional local rollback, so a successful
            // business call can still end in an exception.
            throw ee;
        }

        return res;
    }

}
