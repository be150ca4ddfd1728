/*
 * Intercepts service calls for the TCC branch model. Methods without MtBranch run with the global
 * transaction suspended. For MtBranch methods, a branch is registered before the call, its xid and
 * id are injected into the arguments and MtBranchContext, and the try method runs with the
 * transaction suspended. The context is then resumed and the outcome reported. If the report fails
 * and the branch left user data, the branch is rolled back through the same resource manager.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.client.support.TxcEnv;
import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.DiamondConfig;
import com.taobao.txc.resourcemanager.ResourceManager;
import com.taobao.txc.resourcemanager.mt.context.MtBranchContext;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * 两阶段提交的TCC模型下的资源注册和状态上传
 * 
 */
public class MtBranchInterceptor implements MethodInterceptor {
    private ResourceManager resourceManager;

    public MtBranchInterceptor() {
        resourceManager = MtResourceManager.getTxcResourceManager();
    }

    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * This flag is read from DiamondConfig on the first failed try and cached for this
     * interceptor's lifetime; null means it has not been read yet.
     */
    private Boolean reportStatusEnabled = null;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Non-branch calls run outside the current transaction context, and the finally block
        // restores the context even when proceed throws.
        if (!invocation.getMethod().isAnnotationPresent(MtBranch.class)) {
            String suspendedXid = TxcContext.suspendTxcTransaction();

            Object ret = null;
            try {
                return invocation.proceed();
            } finally {
                TxcContext.resumeTxcTransaction(suspendedXid);
            }
        }

        MtBranch branch = null;
        String xidString = TxcContext.getCurrentXid();
        long branchId = 0;
        long start = System.currentTimeMillis();
        try {
            branch = invocation.getMethod().getAnnotation(MtBranch.class);
            branchId = resourceManager.registerBranch(branch.name(), null,
                    CommitMode.COMMIT_IN_PHASE2);
            // This overwrites the first two arguments, so an MtBranch method must take the xid and
            // the branch id, as a Long, in those positions. For example, xid "x" and id 7 also set
            // the holder to "x:7".
            invocation.getArguments()[0] = xidString;
            invocation.getArguments()[1] = new Long(branchId);
            MtBranchContext.getBranchHolder().set(
                    xidString + ":" + branchId);
        } finally {
            logger.info(String.format("[%s] [%d:%d] regist mt branch, cost %d ms.",
                    branch.name(), TxcContext.getTransactionId(), branchId, System.currentTimeMillis()
                            - start));
        }

        String suspended = TxcContext.suspendTxcTransaction();
        Object ret = null;

        try {
            ret = invocation.proceed();
        } catch (Exception e) {
            // The user data is read before resuming, so it is the value left in the context while
            // the try method ran; reportUdata's local path stores it there.
            String branchXid = TxcContext.getUdata();
            TxcContext.resumeTxcTransaction(suspended);
            try {
                if (reportStatusEnabled == null) {
                    reportStatusEnabled = new Boolean(
                            DiamondConfig.getInstance().isReportStatusEnabled(
                                    TxcEnv.getConnectionKey()));
                }
                // A failed try still reports its status, using the configured flag rather than
                // false.
                resourceManager.reportStatus(branchId, reportStatusEnabled.booleanValue(),
                        branch.name(), branchXid);
                logger.info(String.format("[%s] [%d:%d] reportStatus %b, cost %d ms.",
                        branch.name(), TxcContext.getTransactionId(), branchId,
                        reportStatusEnabled.booleanValue(), System.currentTimeMillis()
                                - start));
            } catch (Exception e1) {
                // Rollback happens only when user data exists; otherwise the report error is
                // dropped and the try method's exception is rethrown. The transaction is suspended
                // around the rollback.
                if (branchXid != null) {
                    logger.info(String.format(
                            "[%s] [%d:%d] try failed, and report status failed, cost %d ms.",
                            branch.name(), TxcContext.getTransactionId(), branchId,
                            System.currentTimeMillis() - start));

                    String branchSuspended = TxcContext.suspendTxcTransaction();
                    resourceManager.rollbackBranchDefault(xidString, branchId, branch.name(),
                            branchXid, (byte) CommitMode.COMMIT_IN_PHASE2.getValue());
                    TxcContext.resumeTxcTransaction(branchSuspended);
                }
            }
            throw e;
        }

        String branchXid = TxcContext.getUdata();
        TxcContext.resumeTxcTransaction(suspended);
        try {
            // A successful try reports true. If that report fails, the branch is rolled back when
            // user data exists and the report error is rethrown, so the call fails even though the
            // try succeeded.
            resourceManager.reportStatus(branchId, true, branch.name(), branchXid);
            logger.info(String.format("[%s] [%d:%d] reportStatus true, cost %d ms.",
                    branch.name(), TxcContext.getTransactionId(), branchId, System.currentTimeMillis()
                            - start));
        } catch (Exception e1) {
            if (branchXid != null) {
                logger.info(String.format(
                        "[%s] [%d:%d] try success, but report status failed, cost %d ms.",
                        branch.name(), TxcContext.getTransactionId(), branchId,
                        System.currentTimeMillis() - start));
                String branchSuspended = TxcContext.suspendTxcTransaction();

                resourceManager.rollbackBranchDefault(xidString, branchId, branch.name(),
                        branchXid, (byte) CommitMode.COMMIT_IN_PHASE2.getValue());
                TxcContext.resumeTxcTransaction(branchSuspended);
            }
            throw e1;
        }

        return ret;
    }
}
