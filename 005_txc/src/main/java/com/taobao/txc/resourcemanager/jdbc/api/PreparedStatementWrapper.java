/*
 * Joins StatementWrapper and PreparedStatement, adding the SQL text, parameter count and
 * out-parameter reads by index and SQL type.
 */
package com.taobao.txc.resourcemanager.jdbc.api;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PreparedStatementWrapper extends StatementWrapper, PreparedStatement {
    public Object getOutParameter(int parameterIndex, int sqlType) throws SQLException;
    public String getSql() throws SQLException;
    public int getParameterCount() throws SQLException;
}
