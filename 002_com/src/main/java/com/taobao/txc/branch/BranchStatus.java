/*
 * Marks a branch key as busy committing or rolling back, each with a numeric code.
 */
package com.taobao.txc.branch;

enum BranchStatus {
	COMMITING(1),
	ROLLBACKING(2),
	;

	private int code;

	BranchStatus(int code) {
		this.code = code;
	}
}
