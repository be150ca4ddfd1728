/*
 * Pairs a target object with two reflected methods that prepare and commit invokes with (xid,
 * branchId, sqls), turning any failure into a TxcException.
 */
package com.taobao.txc.mt;

import com.taobao.txc.common.exception.TxcException;

import java.lang.reflect.Method;

class BranchHandler {
	public Object target;
	public Method prepareMethod;
	public Method commitMethod;
	
	public void prepare(String xid, long branchId, String sqls) {
		try {
			Object obj =prepareMethod.invoke(target, xid, branchId, sqls);
			// a boolean prepare method signals failure by returning false
			if (prepareMethod.getGenericReturnType().toString().compareTo("boolean") == 0) {
				if (!(Boolean)obj) {
					throw new TxcException("return false");
				}
			}
		} catch (Exception e) {
			// This also catches the TxcException thrown for a false return and wraps it a second
			// time.
			throw new TxcException(e);
		}
	}
	
	public void commit(String xid, long branchId, String sqls) {
		try {
			commitMethod.invoke(target, xid, branchId, sqls);
		} catch (Exception e) {
			throw new TxcException(e);
		}
	}
}
