/*
 * Callable-statement wrapper that hands its connection, statement, result fetcher and table parser
 * to AbstractTxcCallableStatement and logs the text from describe() at info level on construction.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.api.ITxcConnection;
import com.taobao.txc.parser.api.TxcResultFetcher;
import com.taobao.txc.parser.api.TxcStatement;
import com.taobao.txc.parser.api.TxcTableParser;

public class TxcCallableStatement<T> extends AbstractTxcCallableStatement<T> {

    private static final LoggerWrap LOG = LoggerInit.logger;

    public TxcCallableStatement(ITxcConnection conn, TxcStatement txcStatement,
                                TxcResultFetcher<T> txcResultFetcher, TxcTableParser tableParser) {
        super(conn, txcStatement, txcResultFetcher, tableParser);
        LOG.info(describe());
    }
}
