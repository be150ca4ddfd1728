package com.taobao.txc.parser.api;

/**
 * Interface for batch operation
 */
public interface TxcBatchOperation extends TxcOperation {
}
