/*
 * Decodes a terminal registration body into JSON. It reads province and city as 2-byte values,
 * then fixed-width strings whose widths depend on the protocol version in the header. It then
 * reads the plate colour byte and the plate number.
 */
package com.zw.protocol.t808.coder.decode;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;

import io.netty.buffer.ByteBuf;

// 0x0100 终端注册; 制造商ID/终端型号/终端ID长度: 2011为5/8/7, 2013为5/20/7, 2019为11/30/30
public class DeRegister extends AbstractDeCodeBody {
    @Override
    protected Object decodeBody(ByteBuf in, DeCodeHead head, int size) {
        int version = head.getProtocolType().getVersion();
        JSONObject body = new JSONObject();
        body.put("provinceId", in.readUnsignedShort());
        body.put("cityId", in.readUnsignedShort());
        body.put("manufacturerId", readString(in, version == 2019 ? 11 : 5));
        // Any version other than 2019 or 2011 gets the 2013 widths, so a 2013 body has
        // 2+2+5+20+7+1 = 37 bytes before the plate.
        body.put("deviceModel", readString(in, version == 2019 ? 30 : version == 2011 ? 8 : 20));
        body.put("deviceId", readString(in, version == 2019 ? 30 : 7));
        body.put("plateColor", in.readUnsignedByte());
        // The plate takes all readable bytes except the last two, which are the check code and end
        // flag that the framer leaves in the buffer.
        body.put("plateNo", readString(in, in.readableBytes() - 2));
        return body;
    }
}
