/*
 * A one-shot timer task that cancels its own timer and sets the shared flag, which ends the read
 * loop.
 */
package com.taobao.txc.common.util;

import java.util.Timer;
import java.util.TimerTask;

class ReadTimeoutTask extends TimerTask {
    final Timer timer;
    final boolean[] timeout;

    ReadTimeoutTask(Timer timer, boolean[] timeout) {
        this.timer = timer;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        timer.cancel();
        timeout[0] = true;
    }
}
