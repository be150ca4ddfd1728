/*
 * Delete executor for the READ_UNCOMMITED level. It inherits the routing and image capture of
 * AbstractTxcCallableStatement unchanged and only logs the statement description when it is
 * constructed.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;

public class ReadUncommittedDeleteExecutor<T> extends AbstractTxcCallableStatement<T> {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	public ReadUncommittedDeleteExecutor(ITxcConnection connection, TxcStatement statementHolder,
			TxcResultFetcher<T> executor, TxcTableParser visitor) {
		super(connection, statementHolder, executor, visitor);
		// ExecutionInvoker builds a new instance for each statement routed here, so this line logs
		// once per executed delete.
		logger.info(describe());
	}

}
