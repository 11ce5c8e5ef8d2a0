/*
 * Encodes a platform general reply as 5 bytes: the replied serial number and replied message ID as
 * 2-byte values, then the result byte.
 */
package com.zw.protocol.t808.coder.encode.body;

import com.zw.common.domain.t808.body.DeviceGeAck;
import com.zw.protocol.t808.coder.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;

// 0x8001 平台通用应答: 应答流水号|应答ID|结果
public class EnGeneralAck extends T808EnCodeBody {
    private DeviceGeAck ack;

    public EnGeneralAck(DeviceGeAck ack) {
        this.ack = ack;
    }

    @Override
    protected void write(ByteBuf buf) {
        buf.writeShort(ack.getMsgSNACK());
        buf.writeShort(ack.getAnswerIDACK());
        buf.writeByte(ack.getResult());
    }
}
