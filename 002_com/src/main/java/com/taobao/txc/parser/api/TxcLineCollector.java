/*
 * Accepts ContextStep2 items, either one at a time or as a whole list.
 */
package com.taobao.txc.parser.api;

import com.taobao.txc.common.ContextStep2;

import java.util.List;

public interface TxcLineCollector {

	void addLines(List<ContextStep2> ptxcLineItems);
	void addLine(ContextStep2 txcLineItems);
}
