package com.taobao.txc.resourcemanager;

class CommitTask implements Runnable {
    final AtResourceManager manager;

    CommitTask(AtResourceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            // The whole shared pending list is handed over each second. Errors are logged so that
            // the fixed-rate schedule keeps running, because an uncaught throw would cancel later
            // runs.
            manager.getLogStore().recordUndoLogs(AtResourceManager.pendingCommits);
        } catch (Throwable e) {
            AtResourceManager.logger.logError("", "branch commit fail. ",
                e);
        }
    }
}
