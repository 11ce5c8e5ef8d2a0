/*
 * Encodes a registration reply from the JSON fields msgSNACK (2 bytes), result (1 byte) and
 * authCode.
 */
package com.zw.protocol.t808.coder.encode.body;

import com.alibaba.fastjson.JSONObject;
import com.zw.protocol.t808.coder.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;

// 0x8100 终端注册应答: 应答流水号|结果|鉴权码(仅结果为0时)
public class EnRegisterAck extends T808EnCodeBody {
    private JSONObject ack;

    public EnRegisterAck(JSONObject ack) {
        this.ack = ack;
    }

    @Override
    protected void write(ByteBuf buf) {
        buf.writeShort(ack.getIntValue("msgSNACK"));
        buf.writeByte(ack.getIntValue("result"));
        // The auth code is written only when the result is 0. It is written as GBK bytes with no
        // length prefix, so it runs to the end of the body.
        if (ack.getIntValue("result") == 0) {
            buf.writeCharSequence(ack.getString("authCode"), GBK);
        }
    }
}
