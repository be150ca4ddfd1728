/*
 * Periodic job that hands the shared pending-commit list to the manager's SQL log manager; every
 * error is caught and logged, so a scheduled executor keeps running later passes.
 */
package com.taobao.txc.resourcemanager;

class CommitTask implements Runnable {
    final TxcResourceManagerImpl manager;

    CommitTask(TxcResourceManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.getTxcSqlLogManager().branchCommit(TxcResourceManagerImpl.currentTaskCommitedAt);
        } catch (Throwable e) {
            TxcResourceManagerImpl.logger.error("", "branch commit fail. ",
                e);
        }
    }
}
