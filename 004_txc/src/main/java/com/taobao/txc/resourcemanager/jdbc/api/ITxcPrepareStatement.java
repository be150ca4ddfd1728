package com.taobao.txc.resourcemanager.jdbc.api;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * implements JDBC dirver TxcPrepareStatement
 *
 */
public interface ITxcPrepareStatement extends ITxcStatement, PreparedStatement {

    Object getParameterValue(int row, int index) throws SQLException;

    String getParametersString() throws SQLException;

    int  getParaRow() throws SQLException;

    /**
     * Number of placeholders in the SQL.
     */
    int getParaCount() throws SQLException;
}
