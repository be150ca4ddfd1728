/*
 * On a signal, submits a ManualCleanTask to TxcResourceManagerImpl.cleanOldLogSignalExecutor, so
 * the cleanup runs on that executor rather than in the signal handler.
 */
package com.taobao.txc.resourcemanager;

import sun.misc.Signal;
import sun.misc.SignalHandler;

class UsrSignalHandler implements SignalHandler {
    final TxcResourceManagerImpl manager;

    UsrSignalHandler(TxcResourceManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void handle(Signal sig) {
        TxcResourceManagerImpl.cleanOldLogSignalExecutor.submit(new ManualCleanTask(this));
    }
}
