/*
 * Runnable that publishes one alarm message under its key in group TXC_GROUP through the
 * DiamondConfig singleton's containsConfig, and discards any Throwable so a failed publish never
 * escapes the executing thread.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.common.util.http.AlarmReporter;

class AlarmTask implements Runnable {
    final DiamondConfig owner;
    final String key;
    final String message;
    final AlarmReporter callback;

    AlarmTask(DiamondConfig take, String key,
              String message, AlarmReporter callback) {

        owner = take;
        this.key = key;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            DiamondConfig.getInstance().containsConfig(key, "TXC_GROUP", message, callback);
        } catch (Throwable t) {
        }
    }
}
