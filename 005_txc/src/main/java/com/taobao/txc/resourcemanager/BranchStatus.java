/*
 * Kinds of work a branch can be busy with while it holds its status-map entry.
 */
package com.taobao.txc.resourcemanager;

enum BranchStatus {
    COMMITING(1), ROLLBACKING(2);

    BranchStatus(int code) {
        this.code = code;
    }

    private int code;
}
