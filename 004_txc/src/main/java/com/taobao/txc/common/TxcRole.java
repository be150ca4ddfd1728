package com.taobao.txc.common;

/**
 * The roles a TXC process can take; used when writing logger information.
 */
public enum TxcRole {
    /**
     * The int values are kept in the constructor but are not read by any code here.
     */
    SERVER(1),CLIENT(2),PARTICIPANT(3);

    private int value;

    private TxcRole(int i){
        this.value = i;
    }
}
