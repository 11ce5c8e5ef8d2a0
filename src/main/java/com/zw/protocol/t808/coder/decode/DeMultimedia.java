/*
 * Decodes a multimedia upload body into a JSON object. It reads a 4-byte media ID and four
 * single-byte fields. For every version except 2011 it then reads a 28-byte position block. The
 * rest of the body is kept as the raw data packet.
 */
package com.zw.protocol.t808.coder.decode;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;

import io.netty.buffer.ByteBuf;

// 0x0801 多媒体数据上传: 多媒体ID|类型|格式|事件|通道|位置(28,2011无)|数据包
public class DeMultimedia extends AbstractDeCodeBody {
    @Override
    protected Object decodeBody(ByteBuf in, DeCodeHead head, int size) {
        int start = in.readerIndex();
        JSONObject body = new JSONObject();
        body.put("mediaId", in.readUnsignedInt());
        body.put("type", in.readUnsignedByte());
        body.put("format", in.readUnsignedByte());
        body.put("event", in.readUnsignedByte());
        body.put("channelId", in.readUnsignedByte());
        if (head.getProtocolType().getVersion() != 2011) {
            body.put("gpsInfo", DeGpsInfo.readGps(in, 28));
        }
        // The bytes already read are measured from the start index, so the count is right whatever
        // the position reader consumed. With size 100 and 36 bytes read, the data array holds 64
        // bytes.
        byte[] data = new byte[size - (in.readerIndex() - start)];
        in.readBytes(data);
        body.put("data", data);
        return body;
    }
}
