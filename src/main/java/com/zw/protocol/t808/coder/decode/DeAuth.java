/*
 * Decodes a terminal authentication body into the authentication code. For protocol version 2019
 * it reads a length byte and then that many bytes; otherwise it reads the whole body of size
 * bytes. The other 2019 fields are not read here.
 */
package com.zw.protocol.t808.coder.decode;

import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;

import io.netty.buffer.ByteBuf;

// 0x0102 终端鉴权，消息体为鉴权码(2019: 长度+鉴权码+IMEI+软件版本号)
public class DeAuth extends AbstractDeCodeBody {
    @Override
    protected Object decodeBody(ByteBuf in, DeCodeHead head, int size) {
        if (head.getProtocolType().getVersion() == 2019) {
            return readString(in, in.readUnsignedByte());
        }
        return readString(in, size);
    }
}
