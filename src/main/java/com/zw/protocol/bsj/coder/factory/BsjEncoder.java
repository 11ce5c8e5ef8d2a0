/*
 * Builds downlink frames. For message id 0x21 the data is the check byte plus the signalling and
 * sub-signalling ids from the JSON body. For any other id the data is the four pseudo-IP bytes
 * plus the check byte. The header, id, length, XOR and terminator are then wrapped around the
 * data. xor is shared with BsjServerHandler for validating uplink frames.
 */
package com.zw.protocol.bsj.coder.factory;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.bsj.BsjMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

// 博实结下行: 0x2929 | 主信令 | 包长(其后字节数) | 数据 | 异或校验 | 0x0D.
// 0x21通用应答数据: 上行校验码 | 主信令 | 子信令; 0xD7回复数据: 伪IP | 上行校验码
public class BsjEncoder {

    public ByteBuf encode(BsjMessage msg) {
        ByteBuf data = Unpooled.buffer();
        if (msg.getMsgID() == 0x21) {
            JSONObject param = (JSONObject) msg.getMsgBody();
            data.writeByte(msg.getMsgCheck());
            data.writeByte(param.getIntValue("signallingId"));
            data.writeByte(param.getIntValue("subSignallingId"));
        } else {
            for (String part : msg.getSimIp().split("\\.")) {
                data.writeByte(Integer.parseInt(part));
            }
            data.writeByte(msg.getMsgCheck());
        }
        ByteBuf buf = Unpooled.buffer();
        // The length counts the data plus the XOR and terminator bytes that follow it, so a 3-byte
        // 0x21 body gives 5.
        buf.writeShort(0x2929).writeByte(msg.getMsgID()).writeShort(data.readableBytes() + 2).writeBytes(data);
        // The XOR covers everything from the 0x2929 head through the data, which is what the
        // uplink check in BsjServerHandler also covers.
        buf.writeByte(xor(buf, 0, buf.writerIndex())).writeByte(0x0D);
        return buf;
    }

    static int xor(ByteBuf buf, int index, int end) {
        int check = 0;
        for (int i = index; i < end; i++) {
            check ^= buf.getByte(i);
        }
        // The mask gives a value from 0 to 255, which can be compared directly with
        // getUnsignedByte.
        return check & 0xFF;
    }
}
