/*
 * Scheduled cleanup that, inside its hour window, reads the retention days and cleans old undo
 * logs and then old txc logs.
 */
package com.taobao.txc.resourcemanager;

import java.util.Calendar;

class CleanTask implements Runnable {
    final TxcResourceManagerImpl manager;

    CleanTask(TxcResourceManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Uses the JVM default time zone; for example 03:59 gives hour 3 and the cleanup runs,
        // while 04:00 gives 4 and it is skipped.
        int hour = Calendar.getInstance().get(
            Calendar.HOUR_OF_DAY);
        // cleaning only runs in the early morning hours
        if (hour >= 0 && hour <= 3) {
            Integer cleanDays = manager.getCleanOldTxcDays();
            manager.cleanOldTxcUndoLog(cleanDays);
            manager.cleanOldTxcLog(cleanDays);
        }
    }
}
