/*
 * TXC resource manager whose second-phase branch commit and rollback are delegated to Seata's AT
 * resource manager. That manager is looked up from DefaultResourceManager on each call, and
 * Seata's TransactionException is rewrapped as a TxcException that carries the branch and xid.
 */
package com.taobao.txc.seata;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.resourcemanager.TxcResourceManagerImpl;

import io.seata.core.exception.TransactionException;
import io.seata.core.model.BranchType;
import io.seata.core.model.ResourceManager;
import io.seata.rm.DefaultResourceManager;

public class ResourceManagerATSeataAdaptor extends TxcResourceManagerImpl {

	/**
	 * Empty, so the parent's init does not run for this subclass.
	 */
	@Override
	public void init() {
	}

	@Override
	public void branchCommit(String xid, long branchId, String key, String udata, byte commitMode,
			String retrySql) throws TxcException {
		ResourceManager rm = DefaultResourceManager.get().getResourceManager(BranchType.AT);
		try {
			// key and udata are handed over as Seata's resource id and application data.
			rm.branchCommit(BranchType.AT, xid, branchId, key, udata);
		} catch (TransactionException seataEx) {
			throw new TxcException(seataEx, "Failed to commit branch " + branchId + "/" + xid);
		}
	}

	@Override
	public void branchRollback(String xid, long branchId, String key, String udata, byte commitMode,
			int isDelKey) throws TxcException {
		ResourceManager rm = DefaultResourceManager.get().getResourceManager(BranchType.AT);

		try {
			rm.branchRollback(BranchType.AT, xid, branchId, key, udata);
		} catch (TransactionException seataEx) {
			throw new TxcException(seataEx, "Failed to rollback branch " + branchId + "/" + xid);
		}
	}
}
