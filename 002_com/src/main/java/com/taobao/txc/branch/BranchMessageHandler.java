/*
 * Takes branch commit and rollback messages, runs them on a resource manager and answers with a
 * result message. There are two routes. When listener reports the dbName as an MT branch and
 * localClient is set, the MtResourceManager does the work and localClient replies. Otherwise, when
 * branchClient and rpcClient are both set, those two are used. The setters must be called before
 * register, which attaches this handler to whichever clients are non-null.
 */
package com.taobao.txc.branch;

import com.taobao.txc.resourcemanager.IRmRpcClient;
import com.taobao.txc.resourcemanager.ResourceManager;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.message.BranchCommitMessage;
import com.taobao.txc.common.message.BranchCommitResultMessage;
import com.taobao.txc.common.message.BranchRollbackMessage;
import com.taobao.txc.common.message.BranchRollbackResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.rpc.api.ClientMessageListener;

import java.util.List;

public class BranchMessageHandler implements ClientMessageListener {


	private IRmRpcClient rpcClient;

	private IRmRpcClient localClient;

	private ResourceManager branchClient;

	private static final LoggerWrap  logger = LoggerInit.logger;

	private MtResourceManager listener;

	public void setListener(MtResourceManager listener) {
		this.listener = listener;
	}

	@Override
	public void onMessage(long reqid, String from, Object msg) {
		logger.info("onMessage:"+msg);
		// A thread whose name starts with "nio" only gets an error logged with a diagnostic stack,
		// and the message is still handled on that thread.
		String tname = Thread.currentThread().getName();
		if (tname.startsWith("nio")) {
			logger.error(TxcErrCode.Diagnose.errCode, "onMessage goto nio thread", new RuntimeException("shouldn't in nio thread."));
		}
		// Any other message type is ignored without a reply.
		if (msg instanceof BranchCommitMessage) {
			handleCommit(reqid, from, msg);
		} else if (msg instanceof BranchRollbackMessage) {
			handleRollback(reqid, from, msg);
		}
	}

	private void handleRollback(long reqid, String from, Object msg) {
		BranchRollbackMessage bbreq = (BranchRollbackMessage) msg;
		BranchRollbackResultMessage branchrollback_req = new BranchRollbackResultMessage();
		branchrollback_req.setBranchId(bbreq.getBranchId());
		branchrollback_req.setTranId(bbreq.getTranId());
		try {
			// The client ip is the server address, then ":", then the tranId, so server address A
			// and tranId 7 give "A:7".
			String clientip = bbreq.getServerAddr() + ":" + bbreq.getTranId();
			// If neither route is configured, the rollback is skipped and no reply is sent.
			if (listener != null && listener.isMtBranch(bbreq.getDbName()) && localClient != null) {
				listener.branchRollback(clientip, bbreq.getBranchId(), bbreq.getDbName(), bbreq.getUdata(), bbreq.getCommitMode());
				branchrollback_req.setResult(ResultCode.OK.getValue());
				// A send failure is only logged here, so it does not fall into the outer catch and
				// send a second reply.
				try {
					localClient.sendResponse(reqid, from, branchrollback_req);
				} catch (Throwable e2) {
					logger.error("", "send response error", e2);
				}
			} else if (branchClient != null && rpcClient != null) {
				branchClient.branchRollback(clientip, bbreq.getBranchId(), bbreq.getDbName(), bbreq.getUdata(), bbreq.getCommitMode(), bbreq.getIsDelLock());
				branchrollback_req.setResult(ResultCode.OK.getValue());
				try {
					rpcClient.sendResponse(reqid, from, branchrollback_req);
				} catch (Throwable e2) {
					logger.error("", "send response error", e2);
				}
			}
		} catch (Exception e) {
			logger.error(TxcErrCode.HandleBranchRollBack.errCode, e.getMessage(), e);
			// A TxcException keeps its own result code in the reply, and any other exception is
			// reported as SYSTEMERROR.
			if (e instanceof TxcException) {
				branchrollback_req.setResult(((TxcException) e).getResult());
			} else {
				branchrollback_req.setResult(ResultCode.SYSTEMERROR.getValue());
			}
			branchrollback_req.setMsg(e.getMessage());
			// The error reply goes back over the same route chosen for the rollback.
			if (listener != null && listener.isMtBranch(bbreq.getDbName()) && localClient != null) {
				localClient.sendResponse(reqid, from, branchrollback_req);
			} else if (branchClient != null && rpcClient != null) {
				rpcClient.sendResponse(reqid, from, branchrollback_req);
			}
		}
	}

	private void handleCommit(long reqid, String from, Object msg) {
		BranchCommitMessage bcommit = (BranchCommitMessage) msg;
		// branchIds and tranIds are read as parallel lists and paired by index. If tranIds is
		// shorter, get(i) throws inside the try and the reply is SYSTEMERROR.
		List<Long> branchs = bcommit.getBranchIds();
		List<Long> bids = bcommit.getTranIds();
		String ip = bcommit.getServerAddr();
		String xid = bcommit.getDbName();
		String resourceId = bcommit.getUdata();
		byte branchType = bcommit.getCommitMode();
		String applicationData = bcommit.getRetrySql();
		ResourceManager bizRmClient = null;
		IRmRpcClient rmClient = null;
		if (listener != null && listener.isMtBranch(xid) && localClient != null) {
			rmClient = localClient;
			bizRmClient = listener;
		} else if (branchClient != null && rpcClient != null) {
			rmClient = rpcClient;
			bizRmClient = branchClient;
		} else {
            // With no usable route this RuntimeException leaves onMessage and no reply is sent.
            throw new RuntimeException("branch commit request IRmRpcClient is null!");
		}

		BranchCommitResultMessage brc = new BranchCommitResultMessage();
		brc.setBranchIds(branchs);
		brc.setTranIds(bids);
		try {
			// Branches are committed in list order. The first failure stops the loop, so later
			// branches are not run, and one SYSTEMERROR reply covers the whole message.
			for (int i = 0; i < branchs.size(); i++) {
				Long branch = branchs.get(i);
				Long openid = bids.get(i);
				String clientip = ip + ":" + openid;
				bizRmClient.branchCommit(clientip, branch, xid, resourceId, branchType, applicationData);
			}
			brc.setResult(ResultCode.OK.getValue());
			rmClient.sendResponse(reqid, from, brc);
		} catch (Exception e) {
			logger.error(TxcErrCode.HandleBranchCommit.errCode, e.getMessage(), e);
			brc.setResult(ResultCode.SYSTEMERROR.getValue());
			brc.setMsg(e.getMessage());
			rmClient.sendResponse(reqid, from, brc);
		}
	}

	public void setBranchClient(ResourceManager branchClient) {
		this.branchClient = branchClient;
	}

	public void setRpcClient(IRmRpcClient rpcClient) {
		this.rpcClient = rpcClient;
	}

	public void setLocalClient(IRmRpcClient localClient) {
		this.localClient = localClient;
	}

	/**
	 * Attaching to both clients lets messages from either route reach onMessage.
	 */
	public void register() {
		if (rpcClient != null) {
			rpcClient.setClientMessageListener(this);
		}
		if (localClient != null) {
			localClient.setClientMessageListener(this);
		}
	}
}
