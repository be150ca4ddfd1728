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
		Iterator<Map.Entry<Long, BranchRecord>> itr = BranchManager.pendingCommits.entrySet().iterator();
		while (itr.hasNext()) {
			BranchRecord branch = itr.next().getValue();
			// Each entry is removed as it is read, so commits added during the drain are either
			// taken now or left for the next run; none is lost.
			itr.remove();
			branches.add(branch);
		}
		try {
			// A failure here drops the drained branches. The exception thrown from run() also
			// stops further runs of this periodic task.
			owner.getParser().addLines(branches);
		} catch (SQLException e) {
			throw new TxcException(e);
		}
	}
}
