package com.taobao.txc.parser.sql.api;

import com.taobao.txc.resourcemanager.jdbc.api.StatementWrapper;

/**
 * Parser of the SQL of one statement; the executor that runs the statement binds it here first.
 */
public interface SqlParser {

    /**
     * Binds the statement whose SQL this parser reads.
     */
    void setResource(StatementWrapper statement);
}
