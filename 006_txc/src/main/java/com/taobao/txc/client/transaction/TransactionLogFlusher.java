/*
 * Background loop that every 10 ms drains both static queues of GlobalTransactionManager into one
 * info log line: begun XIDs tagged "begin.", then finished commit IDs tagged "commit finished.".
 */
package com.taobao.txc.client.transaction;

final class TransactionLogFlusher implements Runnable {
    @Override
    public void run() {
        while (true) {
            if (GlobalTransactionManager.pendingBegins.size() > 0
                || GlobalTransactionManager.pendingCommits.size() > 0) {
                StringBuilder sb = new StringBuilder();

                while (!GlobalTransactionManager.pendingBegins.isEmpty()) {
                    sb.append(GlobalTransactionManager.pendingBegins.poll()).append(" ");
                }
                if (sb.length() > 0) {
                    sb.append("begin. \t");
                }

                // offset marks where commit IDs start, so the commit suffix is added only when at
                // least one was drained.
                int offset = sb.length();
                while (!GlobalTransactionManager.pendingCommits.isEmpty()) {
                    sb.append(GlobalTransactionManager.pendingCommits.poll()).append(" ");
                }
                if (sb.length() > offset) {
                    sb.append("commit finished.");
                }

                GlobalTransactionManager.logger2.info(sb.toString());
            }

            try {
                // Runs forever; an interrupt is printed and the loop goes on.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
