/*
 * Unchecked exception built from an error code or a cause; fillInStackTrace returns without
 * recording frames, so creating one skips stack-trace capture.
 */
package com.taobao.txc.common.util.serviceloader;

import org.apache.commons.lang.exception.NestableRuntimeException;

@SuppressWarnings("serial")
public class EnhancedServiceNotFoundException extends NestableRuntimeException {

    public EnhancedServiceNotFoundException(String errorCode) {
        super(errorCode);
    }

    public EnhancedServiceNotFoundException(Throwable cause) {
        super(cause);
    }

    /**
     * Skips capturing the stack trace.
     */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }
}
