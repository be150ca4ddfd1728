package com.taobao.txc.resourcemanager.throttle;

/**
 * Scheduled by FastFailGuard every 100 ms: drops every fast-fail mark, so a resource that was
 * refused as "begin txc too frequently" reaches the server again on its next request.
 */
class FastFailCleanupTask implements Runnable {

    final FastFailGuard guard;

    FastFailCleanupTask(FastFailGuard guard) {
        this.guard = guard;
    }

    @Override
    public void run() {
        // The cache is static, so this clears the marks of every guard, not only this task's
        // guard.
        FastFailGuard.fastFailCache.clear();
    }
}
