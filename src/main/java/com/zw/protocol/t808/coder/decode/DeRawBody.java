/*
 * Keeps a body that has no dedicated parser as a byte array of exactly size bytes, copied
 * unchanged from the buffer.
 */
package com.zw.protocol.t808.coder.decode;

import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;

import io.netty.buffer.ByteBuf;

// 未单独解析的消息，保留原始消息体
public class DeRawBody extends AbstractDeCodeBody {
    @Override
    protected Object decodeBody(ByteBuf in, DeCodeHead head, int size) {
        byte[] body = new byte[size];
        in.readBytes(body);
        return body;
    }
}
