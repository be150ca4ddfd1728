/*
 * Adapts Statement.executeUpdate(String, String[]) to the ISqlExecutor contract through one shared
 * instance. mockExecute returns the given count for a statement that is not run.
 */
package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stateless singleton for Statement.executeUpdate(sql, columnNames): args are the SQL and the String[].
 */
public class UpdateWithColumnNamesExecutor implements ISqlExecutor<Integer> {

    /**
     * Created when the class loads, so getInstance needs no synchronization.
     */
    private static final UpdateWithColumnNamesExecutor INSTANCE = new UpdateWithColumnNamesExecutor();

    private UpdateWithColumnNamesExecutor() {
    }

    public static final UpdateWithColumnNamesExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public Integer execute(Statement st, Object... args) throws SQLException {
        // args[0] must be the SQL String and args[1] the String[] of column names. Wrong types
        // throw ClassCastException, and too few arguments throw ArrayIndexOutOfBoundsException.
        return st.executeUpdate((String) args[0], (String[]) args[1]);
    }

    @Override
    public Integer mockExecute(int result) {
        // The result is the caller's count, boxed. For example, mockExecute(3) gives 3.
        return result;
    }
}
