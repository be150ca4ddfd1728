/*
 * Contract for reversing a resource's recorded changes through a given TXC connection.
 */
package com.taobao.txc.resourcemanager.undo.api;

import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;

public interface ITxcUndoExcutor {
    public void rollback(ITxcConnection conn) throws SQLException;
}
