/*
 * Runs branch commits and rollbacks by handing BranchRecord objects to the TxcLineCollector held
 * as parser, and registers or unregisters resources over rpcClient. A static map of branch keys
 * lets only one commit or rollback work on a key at a time. Phase-one and phase-two commits wait
 * in the static pendingCommits map until a BranchCommitFlusher on the single-thread scheduler
 * drains them as one batch every 5000 ms. setParser has to be called before any commit, rollback
 * or flush reaches the parser.
 */
package com.taobao.txc.branch;

import com.taobao.txc.common.BranchRecord;
import com.taobao.txc.common.TxcUtil;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.RegisterResourceRequest;
import com.taobao.txc.common.message.RegisterResourceResponse;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.message.UnregisterResourceRequest;
import com.taobao.txc.common.message.UnregisterResourceResponse;
import com.taobao.txc.parser.api.TxcLineCollector;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BranchManager extends BranchServiceBase {
	/**
	 * Keyed by TxcUtil.branchKey(xid, branchId), and an entry exists only while a commit or
	 * rollback for that key is running.
	 */
	private static Map<String, BranchStatus> branchStatus = new ConcurrentHashMap<String, BranchStatus>();
	/**
	 * Keyed by branchId alone, so a second commit with the same id replaces the waiting record
	 * before the flusher drains it.
	 */
	static Map<Long, BranchRecord> pendingCommits = new ConcurrentHashMap<Long, BranchRecord>();
	private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	private TxcLineCollector parser = null;

	protected BranchManager() {
	}

	/**
	 * Gets instance.
	 *
	 * @return the instance
	 */
	public static BranchManager getInstance() {
		return (BranchManager) BranchServiceBase.getService("at");
	}

	public void startScheduler() {
		try {
			// The first run comes after 10 ms and then one every 5000 ms, all on the one shared
			// scheduler thread, and each call adds another flusher.
			scheduler.scheduleAtFixedRate(new BranchCommitFlusher(this), 10, 5000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new TxcException(e);
		}
	}

	@Override
	public void commitBranch(String xid, long branchId, String resourceId, String lockKeys, byte branchType, String applicationData) {
		String key = TxcUtil.branchKey(xid, branchId);

		// The containsKey check turns away a busy key, and the put result catches another thread
		// that claimed the key between the check and the put. Both throws come before the try, so
		// the other caller's entry is left in place.
		if (branchStatus.containsKey(key)) {
			throw new TxcException("Branch is working:" + branchStatus.get(key));
		}
		if (null != branchStatus.put(key, BranchStatus.COMMITING)) {
			throw new TxcException("Branch is working:" + branchStatus.get(key));
		}

		try {
			BranchRecord branch = new BranchRecord(xid, branchId, resourceId, lockKeys, branchType, applicationData, 0);
			switch (branch.getCommitMode()) {
				case COMMIT_IN_PHASE1:
				case COMMIT_IN_PHASE2:
					pendingCommits.put(branchId, branch);
					break;
				case COMMIT_RETRY_MODE:
					// Retry-mode commits skip the queue and go to the parser at once as a batch of
					// one record.
					getParser().addLines(new BranchBatch(this, branch));
					break;
				// Any other commit mode records nothing, and finally still frees the key.
				default:
					break;
			}
		} catch (SQLException e) {
			throw new TxcException(e);
		} finally {
			//show's over
			branchStatus.remove(key);
		}
	}

	@Override
	public void rollbackBranch(String xid, long branchId, String resourceId, String lockKeys, byte branchType, int phase) {
		String key = TxcUtil.branchKey(xid, branchId);

		if (branchStatus.containsKey(key)) {
			throw new TxcException("Branch is working:" + branchStatus.get(key));
		}
		if (null != branchStatus.put(key, BranchStatus.ROLLBACKING)) {
			throw new TxcException("Branch is working:" + branchStatus.get(key));
		}

		BranchRecord branch = new BranchRecord(xid, branchId, resourceId, lockKeys, branchType, null, phase);
		try {
			getParser().addLine(branch);
		} catch (TxcException e) {
			throw e;
		} catch (SQLException e) {
			throw new TxcException(e);
		} finally {
			//show's over
			branchStatus.remove(key);
		}
	}

	@Override
	public void registerResource(String xid, long branchId, String resourceId) {
		RegisterResourceRequest registerResourceRequest = new RegisterResourceRequest();
		// The resource id is uppercased before sending, and a null id fails with
		// NullPointerException outside the try, so it is not wrapped.
		registerResourceRequest.setResourceId(resourceId.toUpperCase());
		registerResourceRequest.setXid(xid);
		registerResourceRequest.setBranchId(branchId);
		try {
			RegisterResourceResponse registerResourceResponse =
				(RegisterResourceResponse) rpcClient.invoke(registerResourceRequest, 30 * 1000);
			if (registerResourceResponse.getResult() !=
				ResultCode.OK.getValue()) {
				throw new TxcException(registerResourceResponse.getResult(),
					registerResourceResponse.getMsg());
			}
		} catch (Throwable t) {
			throw new TxcException(t);
		}
	}

	@Override
	public void unregisterResource(String xid, long branchId, String resourceId) {
		UnregisterResourceRequest r = new UnregisterResourceRequest();
		r.setResourceId(resourceId.toUpperCase());
		r.setXid(xid);
		r.setBranchId(branchId);
		try {
			UnregisterResourceResponse response =
				(UnregisterResourceResponse) rpcClient.invoke(r, 30 * 1000);
			if (response.getResult() !=
				ResultCode.OK.getValue()) {
				throw new TxcException(response.getResult(),
					response.getMsg());
			}
		} catch (Throwable t) {
			throw new TxcException(t);
		}
	}

	public TxcLineCollector getParser() {
		return parser;
	}

	public void setParser(TxcLineCollector parser) {
		this.parser = parser;
	}
}
