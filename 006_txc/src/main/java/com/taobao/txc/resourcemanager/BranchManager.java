/*
 * Declares branch operations of a resource manager: registering a branch for a dsKey and
 * CommitMode returns a long, and the other four calls each name a branch by xid and branchId.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.CommitMode;

public interface BranchManager {

	public long registerBranch(String useId, String dsKey, CommitMode type);
	
	public void updateBranchStatus(long branchId,boolean bfailed,String xid,String dsKey);
	
	public void reportBranchStatus(String xid, long branchId, String status, String resourceId, byte type, String info);
	
	public void reportBranchResultCode(String xid, long branchId, String resourceId, String info, byte distributeType,
			int code);
	
	public void releaseBranchLock(String xid,long branchId,String dskey);

}
