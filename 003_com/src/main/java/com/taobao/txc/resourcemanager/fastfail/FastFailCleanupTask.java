package com.taobao.txc.resourcemanager.fastfail;

/**
 * Scheduled by FastFailGuard every 100 ms: drops every cached failure, so an application that was
 * refused as "begin txc too frequently" reaches the server again on its next request.
 */
class FastFailCleanupTask implements Runnable {

    final FastFailGuard guard;

    FastFailCleanupTask(FastFailGuard guard) {
        this.guard = guard;
    }

    @Override
    public void run() {
        // recentFailures is static, so this clears the failures cached for every guard, not just
        // this one.
        FastFailGuard.recentFailures.clear();
    }
}
