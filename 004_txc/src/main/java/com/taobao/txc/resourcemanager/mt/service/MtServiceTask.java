package com.taobao.txc.resourcemanager.mt.service;

/**
 * Marker type with no methods; MtServiceTaskImpl is the implementation shown here.
 */
public interface MtServiceTask {
}
