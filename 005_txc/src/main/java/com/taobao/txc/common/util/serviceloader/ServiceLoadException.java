package com.taobao.txc.common.util.serviceloader;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Runtime exception of the service loader; does not capture a stack trace.
 */
public class ServiceLoadException extends NestableRuntimeException {

    public ServiceLoadException(String msg){
        super(msg);
    }

    public ServiceLoadException(Throwable e)
    {
        super(e);
    }

    /**
     * Returning this without filling the trace makes construction cheap, but thrown instances
     * carry no stack frames.
     */
    @Override
    public Throwable fillInStackTrace()
    {
        return this;
    }
}
