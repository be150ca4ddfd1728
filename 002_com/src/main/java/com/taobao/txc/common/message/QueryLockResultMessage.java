/*
 * Result message of type 22 with no fields of its own: its bytes and its decoding come entirely
 * from the parent result message.
 */
package com.taobao.txc.common.message;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class QueryLockResultMessage extends ResultMessage implements Serializable {
    @Override
    public String toString() {
        return "QueryLockResultMessage result:" + result + ",message:" +
               getMessage();
    }

    @Override
    public short getMessageType() {
        return 22;
    }

    @Override
    public byte[] encode() {
        super.encode();
        // Flip bounds the copy to exactly the bytes super.encode wrote into the buffer.
        buffer.flip();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        return data;
    }

    @Override
    public void readFields(ByteBuffer buffer) {
        super.readFields(buffer);
    }
}
