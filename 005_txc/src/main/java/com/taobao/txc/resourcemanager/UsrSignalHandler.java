package com.taobao.txc.resourcemanager;

import sun.misc.Signal;
import sun.misc.SignalHandler;

class UsrSignalHandler implements SignalHandler {
    final AtResourceManager manager;

    UsrSignalHandler(AtResourceManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(Signal sig) {
        // The clean work is moved to a separate executor so that the signal handler thread returns
        // at once.
        AtResourceManager.signalExecutor.submit(new ManualCleanTask(this));
    }
}
