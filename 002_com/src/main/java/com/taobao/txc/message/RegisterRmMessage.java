/*
 * Message with type code 103 that carries a key, a version string, a short flag and an app name.
 * encode writes the key behind an int length and the version behind a short length. Only when the
 * version sorts after "1.0" does it also write the flag and a short-length app name. decode reads
 * the same layout and decides whether that tail is present from the version it has just read, or
 * from the local default if none was sent. Both sides must therefore agree on the version for the
 * fields to line up.
 */
package com.taobao.txc.message;

import com.taobao.txc.common.message.BaseMessage;
import com.taobao.txc.common.util.version.VersionUtil;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class RegisterRmMessage extends BaseMessage implements Serializable {
    private String dbKey;
    private String version;
    private short flag;
    private String appName;
    /**
     * One megabyte is allocated per instance; encode writes into it and copies out the bytes up to
     * the flipped limit.
     */
    public ByteBuffer buffer;

    public RegisterRmMessage() {
        // The version defaults to the local value from VersionUtil, and that value also decides
        // whether encode appends the flag and app name.
        this.version = VersionUtil.getVersion();
        this.flag = 0x0;
        this.buffer = ByteBuffer.allocate(1048576);
    }

    public RegisterRmMessage(String dbKey) {
        this.version = VersionUtil.getVersion();
        this.flag = 0x0;
        this.buffer = ByteBuffer.allocate(1048576);
        this.dbKey = dbKey;
        this.flag = 0x0;
        this.appName = null;
    }

    public void setDbKey(String key) {
        this.dbKey = key;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public short getTypeCode() {
        return 103;
    }

    @Override
    public byte[] encode() {

        if (this.dbKey != null) {
            byte[] keyBytes = this.dbKey.getBytes(CHARSET);
            // The key length is a four-byte int, unlike the two-byte lengths used for the version
            // and app name.
            this.buffer.putInt(keyBytes.length);
            if (keyBytes.length > 0) {
                this.buffer.put(keyBytes);
            }

        } else {
            this.buffer.putInt(0);
        }

        if (this.version != null) {
            byte[] versionBytes = this.version.getBytes(CHARSET);
            this.buffer.putShort((short) versionBytes.length);
            if (versionBytes.length > 0) {
                this.buffer.put(versionBytes);
            }
        } else {
            this.buffer.putShort((short) 0);
        }

        // String compareTo is lexicographic, so "1.1" and "1.0.1" sort after "1.0" and get the
        // tail, while "1.0" and "0.9" do not.
        if (this.version != null && this.version.compareTo("1.0") > 0) {
            this.buffer.putShort(this.flag);
            if (this.appName != null) {
                byte[] appNameBytes = this.appName.getBytes(CHARSET);
                this.buffer.putShort((short) appNameBytes.length);
                if (appNameBytes.length > 0) {
                    this.buffer.put(appNameBytes);
                }
            } else {
                this.buffer.putShort((short) 0);
            }
        }

        this.buffer.flip();
        byte[] result = new byte[this.buffer.limit()];
        this.buffer.get(result);
        return result;
    }

    @Override
    public boolean decode(ByteBuf dataBuffer) {
        int availbleSize = dataBuffer.readableBytes();
        // Six bytes is the fixed part: the four-byte key length plus the two-byte version length.
        if (availbleSize < 6) {
            return false;
        }
        // From here availbleSize counts the bytes still unread after each length field and string,
        // so every later check compares against what remains.
        availbleSize -= 6;

        int len = dataBuffer.readInt();
        if (len > 0) {
            if (availbleSize < len) {
                return false;
            }
            availbleSize -= len;
            byte[] dbKeyBytes = new byte[len];
            dataBuffer.readBytes(dbKeyBytes);
            setDbKey(new String(dbKeyBytes, CHARSET));
        }

        short len2 = dataBuffer.readShort();
        if (len2 > 0) {
            if (availbleSize < len2) {
                return false;
            }
            availbleSize -= len2;
            byte[] versionBytes = new byte[len2];
            dataBuffer.readBytes(versionBytes);
            setVersion(new String(versionBytes, CHARSET));
        }

        // This tests the version just decoded; if the sender wrote a zero length, this.version
        // still holds the default set in the constructor.
        if (this.version != null && this.version.compareTo("1.0") > 0) {
            // Four bytes cover the flag and the app name length.
            if (availbleSize < 4) {
                return false;
            }
            availbleSize -= 4;
            this.flag = dataBuffer.readShort();
            short len3 = dataBuffer.readShort();
            if (len3 > 0) {
                if (availbleSize < len3) {
                    return false;
                }
                availbleSize -= len3;
                byte[] appNameBytes = new byte[len3];
                dataBuffer.readBytes(appNameBytes);
                setAppName(new String(appNameBytes, CHARSET));
            }
        }

        return true;
    }

    public String toString() {
        return new StringBuilder().append("RegisterRmMessage dbkey:")
                .append(this.dbKey).append(",appname:").append(this.appName)
                .toString();
    }
}
