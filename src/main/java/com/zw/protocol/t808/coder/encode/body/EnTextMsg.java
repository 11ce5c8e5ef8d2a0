/*
 * Encodes a text message from JSON: a flag byte, a text type byte only when protocolVersion is
 * 2019, then the text as GBK bytes with no length prefix or terminator.
 */
package com.zw.protocol.t808.coder.encode.body;

import com.alibaba.fastjson.JSONObject;
import com.zw.protocol.t808.coder.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;

// 0x8300 文本信息下发: 标志|[2019文本类型]|文本(GBK)
public class EnTextMsg extends T808EnCodeBody {
    private JSONObject text;

    public EnTextMsg(JSONObject text) {
        this.text = text;
    }

    @Override
    protected void write(ByteBuf buf) {
        buf.writeByte(text.getIntValue("flag"));
        if (protocolVersion == 2019) {
            buf.writeByte(text.getIntValue("textType"));
        }
        buf.writeCharSequence(text.getString("text"), GBK);
    }
}
