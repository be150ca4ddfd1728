package com.taobao.txc.common.message;

import java.nio.ByteBuffer;

/**
 * A message whose body is written to and read from a java.nio ByteBuffer.
 */
public interface Encodable {

    /**
     * Returns only the body. The type code travels separately, as TxcMergeMessage shows.
     */
    byte[] encode();

    void decode(ByteBuffer buffer);
}
