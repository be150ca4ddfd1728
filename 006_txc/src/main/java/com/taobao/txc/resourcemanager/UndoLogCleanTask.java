/*
 * Runs the nightly cleanup: only when the local hour is 0 through 3 does it read the app's
 * log-retention days and ask the manager to delete older txc logs and expired data.
 */
package com.taobao.txc.resourcemanager;

import java.util.Calendar;

class UndoLogCleanTask implements Runnable {

    final AtResourceManager resourceManager;

    UndoLogCleanTask(AtResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    @Override
    public void run() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 0 && hour <= 3) {
            Integer days = resourceManager.getLogKeepDays();
            AtResourceManager.logger.info("Scheduled[00:00~04:00] old txc_undo_log cleaning, days=" + days);
            resourceManager.cleanOldLog(days);
            resourceManager.cleanExpiredData(days);
        }
    }
}
