/*
 * Encodes the server time reply by packing the given digit string as BCD, so a 12-digit string
 * becomes 6 bytes.
 */
package com.zw.protocol.t808.coder.encode.body;

import com.zw.protocol.t808.coder.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;

// 0x8004 查询服务器时间应答: UTC时间 BCD[6] yyMMddHHmmss
public class EnServerTime extends T808EnCodeBody {
    private String time;

    public EnServerTime(String time) {
        this.time = time;
    }

    @Override
    protected void write(ByteBuf buf) {
        writeBcd(buf, time);
    }
}
