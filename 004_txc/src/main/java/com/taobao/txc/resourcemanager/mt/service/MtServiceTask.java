package com.taobao.txc.resourcemanager.mt.service;

import com.taobao.txc.resourcemanager.mt.MtBranch;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;

/**
 * A task run when its global transaction commits: TxcTransactionManager.begin(TaskParameter)
 * registers it as the MT branch "task", and commit(boolean) runs it at once (sync) or leaves it to
 * the branch's phase-two commit. MtServiceTaskImpl is the implementation.
 */
public interface MtServiceTask {

    /**
     * Name of the MT branch a task is registered under.
     */
    public static final String TASK_BRANCH_NAME = "task";

    /**
     * Registers the task of the current global transaction. xid and branchId are filled in by
     * MtBranchInterceptor when this runs through it; called directly with (null, 0L), the branch is
     * registered here.
     */
    @MtBranch(name = TASK_BRANCH_NAME, commitMethod = "commit", rollbackMethod = "rollback")
    public void task(String xid, long branchId, String udata, String taskHandlerName);

    /**
     * Phase-two commit of the task branch: runs the task unless it already ran.
     */
    public boolean commit(String xid, long branchId, String udata);

    /**
     * Phase-two rollback of the task branch: drops the task without running it.
     */
    public void rollback(String xid, long branchId, String udata);

    /**
     * Runs the task handler registered under taskHandlerName; true when it succeeded.
     */
    public boolean runTask(String taskHandlerName, String udata, String xid, long branchId);

    public MtResourceManager getResourceManager();
}
