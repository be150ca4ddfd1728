/*
 * Message with type code 101 that carries a key, an application version and an application name.
 * encode writes the key and the version each behind a two-byte length, and the name behind a
 * four-byte length. decode reads the same three fields back. A null field is sent as a zero
 * length, and a zero length leaves the field unchanged on decode.
 */
package com.taobao.txc.message;

import com.taobao.txc.common.message.BaseMessage;
import com.taobao.txc.common.util.version.VersionUtil;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class RegisterTmMessage extends BaseMessage implements Serializable {
    private String dbKey;
    /**
     * Defaults to the local version from VersionUtil, so a message built without setAppVersion
     * still sends it.
     */
    private String appVersion = VersionUtil.getVersion();
    private String appName;
    /**
     * The whole frame must fit in these two megabytes, or put throws BufferOverflowException.
     */
    public ByteBuffer buffer = ByteBuffer.allocate(2097152);

    public RegisterTmMessage(){}

    public RegisterTmMessage(String dbKey_, String appName_) {
        this.dbKey = dbKey_;
        this.appName = appName_;
    }

    public void setDbKey(String key) {
        this.dbKey = key;
    }

    public void setAppVersion(String version) {
        this.appVersion = version;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public short getTypeCode() {
        return 101;
    }

    @Override
    public byte[] encode() {
        // Clearing resets position and limit, so a repeated encode rebuilds the frame from the
        // start instead of appending to the previous one.
        this.buffer.clear();
        if (this.dbKey != null) {
            byte[] dbKeyBytes = this.dbKey.getBytes(CHARSET);
            // The cast keeps only the low 16 bits of the length, so above 32767 bytes the prefix
            // turns negative.
            buffer.putShort((short) dbKeyBytes.length);
            if (dbKeyBytes.length > 0) {
                this.buffer.put(dbKeyBytes);
            }

        } else {
            buffer.putShort((short) 0);
        }
        if (this.appVersion != null) {
            byte[] appVersionBytes = this.appVersion.getBytes(CHARSET);
            this.buffer.putShort((short) appVersionBytes.length);
            if (appVersionBytes.length > 0) {
                this.buffer.put(appVersionBytes);
            }

        } else {
            this.buffer.putShort((short) 0);
        }
        if(this.appName != null){
            byte[] appNameBytes = this.appName.getBytes(CHARSET);
            this.buffer.putInt(appNameBytes.length);
            if (appNameBytes.length > 0) {
                this.buffer.put(appNameBytes);
            }
        } else {
            this.buffer.putInt(0);
        }

        this.buffer.flip();

        byte[] result = new byte[this.buffer.limit()];
        this.buffer.get(result);
        return result;
    }

    @Override
    public boolean decode(ByteBuf dataBuffer) {
        int availbleSize = dataBuffer.readableBytes();
        // Eight bytes is the fixed part: two two-byte lengths and one four-byte length. Example:
        // key "db" and version "1.0" with no name give 2+2+2+3+4 = 13 bytes.
        if (availbleSize < 8) {
            return false;
        }
        // availbleSize now counts only the unread string bytes and shrinks after each string.
        availbleSize -= 8;
        short dbKeyLen = dataBuffer.readShort();
        if (dbKeyLen > 0) {
            if (availbleSize < dbKeyLen) {
                return false;
            }
            availbleSize -= dbKeyLen;
            byte[] dbKeyBytes = new byte[dbKeyLen];
            dataBuffer.readBytes(dbKeyBytes);
            setDbKey(new String(dbKeyBytes, CHARSET));
        }

        short appVersionLen = dataBuffer.readShort();
        if (appVersionLen > 0) {
            if (availbleSize < appVersionLen) {
                return false;
            }
            availbleSize -= appVersionLen;
            byte[] appVersionBytes = new byte[appVersionLen];
            dataBuffer.readBytes(appVersionBytes);
            setAppVersion(new String(appVersionBytes, CHARSET));
        }
        int appNameLen = dataBuffer.readInt();
        if(appNameLen > 0){
            if (availbleSize < appNameLen) {
                return false;
            }
            availbleSize -= appNameLen;
            byte[] appNameBytes = new byte[appNameLen];
            dataBuffer.readBytes(appNameBytes);
            setAppName(new String(appNameBytes, CHARSET));
        }
        return true;
    }
}
