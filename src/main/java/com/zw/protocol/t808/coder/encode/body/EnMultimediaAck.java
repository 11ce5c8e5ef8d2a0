/*
 * Encodes a multimedia upload reply from the mediaId of a JSON object, written as a 4-byte value.
 */
package com.zw.protocol.t808.coder.encode.body;

import com.alibaba.fastjson.JSONObject;
import com.zw.protocol.t808.coder.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;

// 0x8800 多媒体数据上传应答: 多媒体ID|重传包总数(0, 无重传)
public class EnMultimediaAck extends T808EnCodeBody {
    private JSONObject ack;

    public EnMultimediaAck(JSONObject ack) {
        this.ack = ack;
    }

    @Override
    protected void write(ByteBuf buf) {
        buf.writeInt(ack.getIntValue("mediaId"));
        // The retransmission count is always 0, so no packet ID list follows.
        buf.writeByte(0);
    }
}
