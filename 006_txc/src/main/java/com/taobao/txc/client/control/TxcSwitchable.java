package com.taobao.txc.client.control;

/**
 * A part of the client that can be switched off at runtime (txc disabled) and on again.
 */
public interface TxcSwitchable {

    /**
     * true switches this part off and false switches it back on.
     */
    void setDisabled(boolean isDisabled);
}
