package com.taobao.txc.common.exception;

/**
 * The statement or operation is not supported in a txc transaction.
 */
public class TxcUnSupportException extends TxcException {
    private static final long serialVersionUID = 1L;

    public TxcUnSupportException() {
        super("not supported in txc transaction");
    }

    public TxcUnSupportException(String message) {
        super(message);
    }

    /**
     * type names what is not supported, e.g. a JDBC type number.
     */
    public TxcUnSupportException(int type, String message) {
        // The message is the type, a colon and the text, so type 12 with "blob" gives "12: blob".
        super(type + ": " + message);
    }
}
