/*
 * Callback that performs work on a TxcConnection and may throw SQLException.
 */
package com.taobao.txc.resourcemanager.jdbc.callback;

import com.taobao.txc.resourcemanager.jdbc.api.TxcConnection;

import java.sql.SQLException;

public interface ResourceAction {
	void execute(TxcConnection connection) throws SQLException;
}
