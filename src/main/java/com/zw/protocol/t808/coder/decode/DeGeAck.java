/*
 * Reads the general terminal reply in a fixed 5-byte order: the answered serial number, the
 * answered message id and a one-byte result. size is ignored.
 */
package com.zw.protocol.t808.coder.decode;

import com.zw.common.domain.t808.body.DeviceGeAck;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;

import io.netty.buffer.ByteBuf;

// 0x0001 终端通用应答
public class DeGeAck extends AbstractDeCodeBody {
    @Override
    protected Object decodeBody(ByteBuf in, DeCodeHead head, int size) {
        DeviceGeAck ack = new DeviceGeAck();
        ack.setMsgSNACK(in.readUnsignedShort());
        ack.setAnswerIDACK(in.readUnsignedShort());
        ack.setResult((int) in.readUnsignedByte());
        return ack;
    }
}
