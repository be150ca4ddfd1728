package com.taobao.txc.branch;

import com.taobao.txc.common.BranchRecord;
import com.taobao.txc.common.exception.TxcException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Drains every pending commit into one list and hands it to the parser in a single call.
 */
class BranchCommitFlusher implements Runnable {
	final BranchManager owner;

	BranchCommitFlusher(BranchManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		List<BranchRecord> branches = new ArrayList<BranchRecord>();
		List<Long> keys = new ArrayList<Long>();
		Iterator<Map.Entry<Long, BranchRecord>> itr = BranchManager.pendingCommits.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<Long, BranchRecord> entry = itr.next();
			BranchRecord branch = entry.getValue();
			keys.add(entry.getKey());
			// Each entry is removed as it is read, so commits added during the drain are either
			// taken now or left for the next run; none is lost.
			itr.remove();
			branches.add(branch);
		}
		try {
			// A failure here puts the drained branches back for the next run, and nothing is
			// thrown from run(), so this periodic task keeps running.
			owner.getParser().addLines(branches);
		} catch (Exception e) {
			for (int i = 0; i < keys.size(); i++) {
				if (!BranchManager.pendingCommits.containsKey(keys.get(i))) {
					BranchManager.pendingCommits.put(keys.get(i), branches.get(i));
				}
			}
		}
	}
}
