/*
 * Runs one cleanup on demand through the manager held by its signal handler: it logs the
 * configured retention days, cleans old undo logs, then old txc logs, and returns null.
 */
package com.taobao.txc.resourcemanager;

import java.util.concurrent.Callable;

class ManualCleanTask implements Callable<Object> {
    final UsrSignalHandler handler;

    ManualCleanTask(UsrSignalHandler handler) {
        this.handler = handler;
    }

    @Override
    public Object call() {
        Integer cleanDays = handler.manager.getCleanOldTxcDays();
        TxcResourceManagerImpl.logger.info("manually trigger clean old event, days="
            + cleanDays);
        handler.manager.cleanOldTxcUndoLog(cleanDays);
        handler.manager.cleanOldTxcLog(cleanDays);
        return null;
    }
}
