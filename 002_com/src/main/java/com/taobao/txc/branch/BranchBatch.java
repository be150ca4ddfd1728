/*
 * Groups branch records into one list that carries the BranchManager it belongs to.
 */
package com.taobao.txc.branch;

import com.taobao.txc.common.BranchRecord;

import java.util.ArrayList;

class BranchBatch extends ArrayList<BranchRecord> {
	final BranchManager owner;

	BranchBatch(BranchManager owner, BranchRecord branch) {
		this.owner = owner;
		this.add(branch);
	}
}
