/*
 * Message with type code 102 that carries a success flag and a branch id. The layout is one flag
 * byte, a two-byte length, then the id bytes in CHARSET. encode builds the frame in a 256-byte
 * buffer and clears it afterwards, so the same instance can encode again.
 */
package com.taobao.txc.message;

import com.taobao.txc.common.message.BaseMessage;
import com.taobao.txc.common.util.version.VersionUtil;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class ReportMessage extends BaseMessage implements Serializable
{
	/**
	 * Starts as the version string from VersionUtil until setBranchId replaces it.
	 */
	private String branchId = VersionUtil.getVersion();
	private boolean success;
	public ByteBuffer buffer = ByteBuffer.allocate(256);

	public String getBranchId()
	{
		return branchId;
	}

	public void setBranchId(String branchId)
	{
		this.branchId = branchId;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public ReportMessage()
	{
		success = true;
	}

	@Override
	public short getTypeCode()
	{
		return 102;
	}

	@Override
	public byte[] encode()
	{
		buffer.put(success ? (byte) 0x1 : (byte) 0x0);
		if (branchId != null)
		{
			byte[] branchIdBytes = branchId.getBytes(CHARSET);
			buffer.putShort((short) branchIdBytes.length);
			if (branchIdBytes.length > 0)
			{
				buffer.put(branchIdBytes);
			}
		} else
		{
			buffer.putShort((short) 0);
		}

		buffer.flip();
		byte[] result = new byte[buffer.limit()];
		buffer.get(result);
		buffer.clear();
		return result;
	}

	@Override
	public boolean decode(ByteBuf dataBuffer)
	{
		int availbleSize = dataBuffer.readableBytes();
		// The three-byte minimum covers the flag and the length; after it is subtracted,
		// availbleSize holds only the bytes left for the id.
		if (availbleSize < 3)
		{
			return false;
		}
		availbleSize -= 3;
		// Only the byte 0x1 decodes as success; any other value, 0x2 for instance, gives false.
		this.success = dataBuffer.readByte() == 0x1;
		// Branch id
		short len = dataBuffer.readShort();
		if (len > 0)
		{
			if (availbleSize < len)
			{
				return false;
			}
			byte[] branchIdBytes = new byte[len];
			dataBuffer.readBytes(branchIdBytes);
			setBranchId(new String(branchIdBytes, CHARSET));
		}
		return true;
	}

}
