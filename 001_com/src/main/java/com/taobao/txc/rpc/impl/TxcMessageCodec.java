/*
 * Turns RpcMessages into frames for netty and back: encode writes an 18-byte header and then the
 * bytes of the TxcMessage body, and decode reads every complete frame in the buffer and rebuilds
 * each body through the static type-code registry. The registry is filled once in the static
 * initializer and then read by newMessage and decodeBody, which other code may also call directly.
 * A heartbeat travels as a header alone, with ping or pong carried only in the flag bits.
 */
package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.message.BeginMessage;
import com.taobao.txc.common.message.BeginResultMessage;
import com.taobao.txc.common.message.BeginRetryBranchMessage;
import com.taobao.txc.common.message.BeginRetryBranchResultMessage;
import com.taobao.txc.common.message.BooleanMessage;
import com.taobao.txc.common.message.BranchCommitMessage;
import com.taobao.txc.common.message.BranchCommitResultMessage;
import com.taobao.txc.common.message.BranchRollbackMessage;
import com.taobao.txc.common.message.BranchRollbackResultMessage;
import com.taobao.txc.common.message.Encodable;
import com.taobao.txc.common.message.GlobalCommitMessage;
import com.taobao.txc.common.message.GlobalCommitResultMessage;
import com.taobao.txc.common.message.GlobalRollbackMessage;
import com.taobao.txc.common.message.GlobalRollbackResultMessage;
import com.taobao.txc.common.message.QueryLockMessage;
import com.taobao.txc.common.message.QueryLockResultMessage;
import com.taobao.txc.common.message.RegisterMessage;
import com.taobao.txc.common.message.RegisterResultMessage;
import com.taobao.txc.common.message.ReportStatusMessage;
import com.taobao.txc.common.message.ReportStatusResultMessage;
import com.taobao.txc.common.message.ReportUdataMessage;
import com.taobao.txc.common.message.ReportUdataResultMessage;
import com.taobao.txc.common.message.StringMessage;
import com.taobao.txc.common.message.TxcMergeMessage;
import com.taobao.txc.common.message.TxcMergeResultMessage;
import com.taobao.txc.common.message.TxcMessage;
import com.taobao.txc.common.message.WriteLockMessage;
import com.taobao.txc.common.message.WriteLockResultMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Frames RpcMessages on a channel. Layout: magic (short 0xdada), flag (short: 1 request,
 * 2 heartbeat, 4 ping), type code of the body (short), message id (long), body length (int), body.
 * A heartbeat has no body.
 */
public class TxcMessageCodec extends ByteToMessageCodec<RpcMessage> {
    public static final short MAGIC = (short) 0xdada;
    /**
     * 2 + 2 + 2 + 8 + 4 = 18 bytes of fixed header. decode reads nothing until at least this many
     * bytes can be read.
     */
    private static final int HEAD_LENGTH = 2 + 2 + 2 + 8 + 4;
    /**
     * The flags are bits that are ORed together, so a request that is a ping heartbeat carries 0x1
     * | 0x2 | 0x4 = 0x7.
     */
    private static final short FLAG_REQUEST = 0x1;
    private static final short FLAG_HEARTBEAT = 0x2;
    private static final short FLAG_PING = 0x4;

    /**
     * Type code to message class. It is written only from the static block, so it is filled before
     * any encode or decode runs. A second class registered under the same code replaces the first.
     */
    private static final Map<Short, Class<? extends TxcMessage>> TYPES = new HashMap<Short, Class<? extends TxcMessage>>();

    static {
        register(new BeginMessage());
        register(new BeginResultMessage());
        register(new BranchCommitMessage());
        register(new BranchCommitResultMessage());
        register(new BranchRollbackMessage());
        register(new BranchRollbackResultMessage());
        register(new GlobalCommitMessage());
        register(new GlobalCommitResultMessage());
        register(new GlobalRollbackMessage());
        register(new GlobalRollbackResultMessage());
        register(new RegisterMessage());
        register(new RegisterResultMessage());
        register(new ReportStatusMessage());
        register(new ReportStatusResultMessage());
        register(new BeginRetryBranchMessage());
        register(new BeginRetryBranchResultMessage());
        register(new ReportUdataMessage());
        register(new ReportUdataResultMessage());
        register(new TxcMergeMessage());
        register(new TxcMergeResultMessage());
        register(new QueryLockMessage());
        register(new QueryLockResultMessage());
        register(new WriteLockMessage());
        register(new WriteLockResultMessage());
        register(new StringMessage());
        register(new BooleanMessage());
        register(new RegisterRmMessage());
        register(new RegisterRmResultMessage());
    }

    /**
     * The sample instance is used only for its type code and its class, and is then dropped.
     */
    private static void register(TxcMessage sample) {
        TYPES.put(sample.getTypeCode(), sample.getClass());
    }

    /**
     * A new, empty message of the class registered for typeCode.
     */
    public static TxcMessage newMessage(short typeCode) {
        // typeCode is autoboxed to Short here so that it matches the map's keys. A plain int key
        // would never be found.
        Class<? extends TxcMessage> clazz = TYPES.get(typeCode);
        if (clazz == null) {
            throw new IllegalArgumentException("unknown message type:" + typeCode);
        }
        try {
            // This needs a no-argument constructor that can be reached. Any failure is wrapped, so
            // decode always sees an IllegalArgumentException.
            return clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("can not create message of type " + typeCode, e);
        }
    }

    /**
     * Reads a body of the given type from bytes.
     */
    public static TxcMessage decodeBody(short typeCode, byte[] bytes) {
        TxcMessage msg = newMessage(typeCode);
        // Encodable messages read from a java.nio ByteBuffer over the array, and all other
        // messages read from a netty ByteBuf that wraps the same array.
        if (msg instanceof Encodable) {
            ((Encodable) msg).decode(ByteBuffer.wrap(bytes));
        } else {
            msg.decode(Unpooled.wrappedBuffer(bytes));
        }
        return msg;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, RpcMessage msg, ByteBuf out) throws Exception {
        // For example, a response with a normal body keeps flag 0, and a request sets it to 0x1.
        short flag = 0;
        if (msg.isRequest()) {
            flag |= FLAG_REQUEST;
        }
        Object body = msg.getBody();
        if (body instanceof HeartbeatMessage) {
            flag |= FLAG_HEARTBEAT;
            if (((HeartbeatMessage) body).isPing()) {
                flag |= FLAG_PING;
            }
            out.writeShort(MAGIC);
            out.writeShort(flag);
            // A heartbeat writes type code 0 and length 0, so its frame is just the 18-byte
            // header.
            out.writeShort(0);
            out.writeLong(msg.getId());
            out.writeInt(0);
            return;
        }
        // Any body that is neither a heartbeat nor a TxcMessage fails the write before a single
        // byte goes out.
        if (!(body instanceof TxcMessage)) {
            throw new IllegalArgumentException("can not encode " + body);
        }
        TxcMessage txcMessage = (TxcMessage) body;
        // The body is encoded before the header is written, because the header needs its byte
        // length.
        byte[] bytes = txcMessage.encode();
        out.writeShort(MAGIC);
        out.writeShort(flag);
        out.writeShort(txcMessage.getTypeCode());
        out.writeLong(msg.getId());
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // The loop emits every whole frame that has arrived. Any partial frame at the end waits
        // for the next call.
        while (in.readableBytes() >= HEAD_LENGTH) {
            // The mark lets the header be read again once the rest of the body has come in.
            in.markReaderIndex();
            short magic = in.readShort();
            if (magic != MAGIC) {
                in.resetReaderIndex();
                // The reader index is rewound before the throw, so the rejected bytes are not
                // consumed.
                throw new IllegalArgumentException("unknown magic:" + magic + " from " + ctx.channel().remoteAddress());
            }
            short flag = in.readShort();
            short typeCode = in.readShort();
            long id = in.readLong();
            int length = in.readInt();
            // For example, if the header announces 100 body bytes but only 60 are readable, the
            // index is rewound and decode returns. netty calls it again when more bytes arrive.
            if (in.readableBytes() < length) {
                in.resetReaderIndex();
                return;
            }
            RpcMessage rpcMessage = new RpcMessage();
            rpcMessage.setId(id);
            rpcMessage.setRequest((flag & FLAG_REQUEST) != 0);
            if ((flag & FLAG_HEARTBEAT) != 0) {
                rpcMessage.setHeartbeat(true);
                // Heartbeats get the shared PING or PONG instance instead of a decoded body, which
                // is why channelRead can drop them by type alone.
                rpcMessage.setBody((flag & FLAG_PING) != 0 ? HeartbeatMessage.PING : HeartbeatMessage.PONG);
            } else {
                byte[] bytes = new byte[length];
                in.readBytes(bytes);
                rpcMessage.setBody(decodeBody(typeCode, bytes));
            }
            out.add(rpcMessage);
        }
    }
}
