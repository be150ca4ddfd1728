package com.taobao.txc.rpc.impl;

/**
 * Registers a resource manager channel with the server: the data source keys it serves, its
 * application, and as type the commit mode of its branches (the flag of the message).
 */
public class RegisterRmMessage extends com.taobao.txc.message.RegisterRmMessage {
    private static final long serialVersionUID = 1L;

    public RegisterRmMessage() {
        super();
    }

    public RegisterRmMessage(String dbKey) {
        super(dbKey);
    }

    /**
     * The type travels in the inherited flag field; this class adds no field of its own.
     */
    public void setType(short type) {
        setFlag(type);
    }
}
