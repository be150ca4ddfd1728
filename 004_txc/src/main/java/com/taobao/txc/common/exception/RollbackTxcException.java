/*
 * Wraps the cause and records whether the rollback itself succeeded.
 */
package com.taobao.txc.common.exception;

public class RollbackTxcException extends TxcException {

	public RollbackTxcException(Throwable e, boolean rollbackSucceed) {
		super(e);
		this.rollbackSucceed=rollbackSucceed;
	}
	boolean rollbackSucceed=true;
	
}
