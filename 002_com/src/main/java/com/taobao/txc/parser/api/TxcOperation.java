package com.taobao.txc.parser.api;

import java.sql.SQLException;

/**
 * Interface to define an operation.
 */
public interface TxcOperation <T>{
    /**
     * Arguments are untyped; batch and query sub-interfaces extend this type raw.
     */
    public T invoke(Object... args) throws SQLException;
}
