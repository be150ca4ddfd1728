package com.taobao.txc.parser.api;

/**
 * Interface for query operation.
 */
public interface TxcQueryOperation extends TxcOperation {
}
