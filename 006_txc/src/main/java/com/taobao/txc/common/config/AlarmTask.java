/*
 * Runnable run on ConfigManager's alarm thread that publishes one batched alert message under its
 * alert key and the TXC_GROUP group, through matchesWithSink when a credential is given and
 * through matchesValue otherwise.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.common.util.http.HttpSecurity;

class AlarmTask implements Runnable {
    final HttpSecurity callback;
    final String alertKey;
    final String alertMessage;
    final ConfigManager owner;

    AlarmTask(ConfigManager owner, HttpSecurity callback, String alertKey, String alertMessage) {
        this.owner = owner;
        this.callback = callback;
        this.alertKey = alertKey;
        this.alertMessage = alertMessage;
    }

    @Override
    public void run() {
        // Every Throwable is swallowed so a failed publish never stops the single alarm thread;
        // the batch is simply dropped.
        try {
            // 实际发送
            if (callback == null) {
                ConfigManager.getInstance().matchesValue(alertKey, "TXC_GROUP", alertMessage);
            } else {
                ConfigManager.getInstance().matchesWithSink(alertKey, "TXC_GROUP", alertMessage, callback);
            }
        } catch (Throwable e) {
        }
    }
}
