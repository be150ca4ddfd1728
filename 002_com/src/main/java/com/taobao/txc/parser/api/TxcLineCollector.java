package com.taobao.txc.parser.api;

import com.taobao.txc.common.TxcLineItem;

import java.util.List;

public interface TxcLineCollector {

	void addLines(List<TxcLineItem> ptxcLineItems);
	void addLine(TxcLineItem txcLineItems);
}
