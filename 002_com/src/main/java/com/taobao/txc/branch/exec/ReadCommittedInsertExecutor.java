/*
 * Insert executor for the READ_COMMITED level. It adds no execution behaviour to SqlExecutor and
 * only logs the statement description when it is created.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;

public class ReadCommittedInsertExecutor<T> extends SqlExecutor<T> {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	public ReadCommittedInsertExecutor(ITxcConnection connection, TxcStatement statementHolder, TxcResultFetcher<T> executor,
			TxcTableParser visitor) {
		super(connection, statementHolder, executor, visitor);
		// describe reads getAutoCommit, so constructing this object can throw the connection's
		// SQLException.
		logger.info(describe());
	}
}
