/*
 * Wraps calls on MT branch beans. A method annotated with MtBranch first registers a
 * COMMIT_IN_PHASE2 branch and gets its xid and branch id. The method then runs with the global
 * transaction suspended, and afterwards the branch status is reported. If reporting fails and
 * application data exists, the branch is rolled back through MtResourceManager. Unannotated
 * methods run with the transaction suspended and nothing else happens. The suspend and resume
 * calls must stay paired, so each resume runs in a finally block or on every exit path.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.client.context.TxcContext2;
import com.taobao.txc.common.BranchType;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.ConfigManager;
import com.taobao.txc.resourcemanager.mt.context.XidHolder;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class MtBranchInterceptor implements MethodInterceptor {

	private MtResourceManager resourceManager;
	private static final LoggerWrap logger = LoggerInit.logger;
	/**
	 * Read from config on the first failed call and then reused as the status to report for failed
	 * tries.
	 */
	private Boolean commitAllowed = null;

	public MtBranchInterceptor() {
		this.resourceManager = MtResourceManager.getTxcResourceManager();
	}

	public MtBranchInterceptor(String prefix) {
		this.resourceManager = MtResourceManager.getTxcResourceManager();
		this.resourceManager.setPrefix(prefix);
	}

	public Object invoke(MethodInvocation invocation) throws Throwable {

		// Unannotated methods take part in no branch, so the transaction context is hidden from
		// them and is always restored afterwards.
		if (!invocation.getMethod().isAnnotationPresent(MtBranch.class)) {
			String contextXa = TxcContext.suspendTxcTransaction();
			Object result = null;
			try {
				result = invocation.proceed();
			} finally {
				TxcContext.resumeTxcTransaction(contextXa);
			}
			return result;
		}
		MtBranch annotation = invocation.getMethod().getAnnotation(MtBranch.class);
		String branchName = resourceManager.qualifyName(annotation.name());

		String xid = TxcContext.getCurrentXid();
		long branchId = 0;

		// The start time is used by every cost log below, so logged costs include registration
		// time.
		long t = System.currentTimeMillis();
		try {
			// If registration throws, branchId stays 0, the finally block still logs it, and the
			// exception propagates before the method runs.
			branchId = resourceManager.branchRegister(branchName, null, BranchType.COMMIT_IN_PHASE2);

			// The first two entries of the invocation's argument array are overwritten, so
			// annotated methods must take the xid and the branch id as their first two parameters.
			invocation.getArguments()[0] = xid;
			invocation.getArguments()[1] = new Long(branchId);
			// Stored as "xid:branchId", for example "x1:42" for branch 42.
			XidHolder.getHolder().set(xid + ":" + branchId);
		} finally {
			logger.info(String.format("[%s] [%d:%d] regist mt branch, cost %d ms.", branchName,
					TxcContext.getTransactionId(), branchId, System.currentTimeMillis() - t));
		}

		Object result = null;
		// The business method runs outside the transaction context so that its own calls are not
		// enlisted.
		String contextXa = TxcContext.suspendTxcTransaction();

		try {

			result = invocation.proceed();

		} catch (Exception e) {
			// Application data is read before the resume, while the business method's context is
			// still current.
			String contextApplicationData = TxcContext.getApplicationData();
			TxcContext.resumeTxcTransaction(contextXa);

			// 如果失败了，再次通知下
			try {
				if (commitAllowed == null) {
					commitAllowed = new Boolean(ConfigManager.getInstance().isMtDefaultEnabled(TxcContext2.getAppName()));
				}
				// The failed try is still reported, and the configured default decides whether the
				// branch may commit.
				resourceManager.branchReport(branchId, commitAllowed.booleanValue(), branchName, contextApplicationData);
				logger.info(String.format("[%s] [%d:%d] reportStatus %b, cost %d ms.", branchName,
						TxcContext.getTransactionId(), branchId, commitAllowed.booleanValue(),
						System.currentTimeMillis() - t));

			} catch (Exception ee) {
				// 上报状态失败，回滚该分支
				if (contextApplicationData != null) {
					logger.info(String.format("[%s] [%d:%d] try failed, and report status failed, cost %d ms.",
							branchName, TxcContext.getTransactionId(), branchId,
							System.currentTimeMillis() - t));

					// The rollback runs suspended, like the business method, and the context is
					// restored even if the rollback throws. The original exception is rethrown
					// either way.
					contextXa = TxcContext.suspendTxcTransaction();
					try {
						resourceManager.rollbackBranch(xid, branchId, branchName,
								contextApplicationData, (byte) BranchType.COMMIT_IN_PHASE2.value());
					} finally {
						TxcContext.resumeTxcTransaction(contextXa);
					}
				}

			}
			throw e;

		}

		// Same ordering as the failure path: read the data, then resume.
		String contextApplicationData = TxcContext.getApplicationData();
		TxcContext.resumeTxcTransaction(contextXa);

		try {
			// If the report itself fails, the branch is rolled back when application data exists,
			// and then the reporting exception is rethrown.
			resourceManager.branchReport(branchId, true, branchName, contextApplicationData);
			logger.info(String.format("[%s] [%d:%d] reportStatus true, cost %d ms.", branchName,
					TxcContext.getTransactionId(), branchId, System.currentTimeMillis() - t));
		} catch (Exception e) {
			// 上报状态失败，回滚该分支
			if (contextApplicationData != null) {
				logger.info(String.format("[%s] [%d:%d] try success, but report status failed, cost %d ms.",
						branchName, TxcContext.getTransactionId(), branchId,
						System.currentTimeMillis() - t));

				contextXa = TxcContext.suspendTxcTransaction();
				try {
					resourceManager.rollbackBranch(xid, branchId, branchName,
							contextApplicationData, (byte) BranchType.COMMIT_IN_PHASE2.value());
				} finally {
					TxcContext.resumeTxcTransaction(contextXa);
				}
			}

			throw e;
		}

		return result;
	}
}
