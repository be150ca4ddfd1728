/*
 * Maps the supported database types to numeric codes; valueOf(int) scans every constant for a
 * matching code and throws TxcException with InvalidDbType for an unknown one.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

public enum TxcDbType {
    ORACLE(0),
    MYSQL(1),
    POSTGRESQL(2),
    OCEANBASE(3),
    H2(4),
    PETADATA(5),
    ;

    private int value;

    private TxcDbType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    /**
     * e.g. valueOf(2) returns POSTGRESQL.
     */
    public static TxcDbType valueOf(int i) {
        for (TxcDbType t : values()) {
            if (t.value() == i) {
                return t;
            }
        }

        throw new TxcException("Invalid SqlType:" + i, TxcErrCode.InvalidDbType);
    }
}
