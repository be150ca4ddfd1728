package com.taobao.txc.common.exception;

import java.sql.SQLException;

/**
 * SQLException subclass, so JDBC callers can catch it as an ordinary SQL error; the message is
 * whatever reason or cause the thrower supplies.
 */
public class TxcInsertMultiValuesRestrictionException extends SQLException {

    /**
     * The reason becomes the exception message; SQLState stays null and the vendor code 0.
     */
    public TxcInsertMultiValuesRestrictionException(String reason) {
        super(reason);
    }

    /**
     * Constructs a <code>SQLException</code> object with a given
     * <code>cause</code>.  The <code>SQLState</code> is initialized
     * to <code>null</code> and the vender code is initialized to 0.
     * <p>
     * The <code>reason</code> is initialized to <code>null</code> if
     * <code>cause==null</code> or to <code>cause.toString()</code> if
     * <code>cause!=null</code>.
     *
     * @param cause the underlying reason for this <code>SQLException</code>
     *              (which is saved for later retrieval by the <code>getCause()</code> method);
     *              may be null indicating the cause is non-existent or unknown.
     */
    public TxcInsertMultiValuesRestrictionException(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = -675499303415964707L;
}
