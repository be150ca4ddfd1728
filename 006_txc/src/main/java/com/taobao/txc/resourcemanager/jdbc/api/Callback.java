/*
 * Single-method hook that is called with a TxcDbType value.
 */
package com.taobao.txc.resourcemanager.jdbc.api;

import com.taobao.txc.resourcemanager.jdbc.TxcDbType;

public interface Callback {

    void call(TxcDbType dbType);
}
