/*
 * Invokes the commit or rollback method of a branch bean by reflection, passing the xid, branch id
 * and application data. A TxcException is rethrown as is, and any other failure is wrapped in a
 * new TxcException.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.common.exception.TxcException;

import java.lang.reflect.Method;

class BranchInvoker {
	public Object target;
	public Method commitMethod;
	public Method rollbackMethod;

	public void commit(String xid, long branchId, String applicationData) {
		try {
			Object result = commitMethod.invoke(target, xid, branchId, applicationData);
			// The result is checked only when the declared return type is primitive boolean, and a
			// false result fails the commit.
			if (commitMethod.getGenericReturnType().toString().compareTo("boolean") == 0) {
				if (!((Boolean) result).booleanValue()) {
					throw new TxcException("commit mq false");
				}
			}
		} catch (Throwable e) {
			if (e instanceof TxcException) {
				throw (TxcException) e;
			}
			throw new TxcException(e);
		}
	}

	public void rollback(String xid, long branchId, String applicationData) {
		try {

			rollbackMethod.invoke(target, xid, branchId, applicationData);
		} catch (Throwable e) {
			if (e instanceof TxcException) {
				throw (TxcException) e;
			}
			throw new TxcException(e);
		}
	}

}
