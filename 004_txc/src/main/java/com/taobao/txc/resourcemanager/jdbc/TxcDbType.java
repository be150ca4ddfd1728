/*
 * Enumerates the database types the resource manager tells apart, each paired with an int code.
 */
package com.taobao.txc.resourcemanager.jdbc;

public enum TxcDbType {
    ORACLE(0), MYSQL(1), POSTGRESQL(2), OCEANBASE(3), H2(4), PETADATA(5);

    private int value;

    private TxcDbType(int value) {
        this.value = value;
    }
}
