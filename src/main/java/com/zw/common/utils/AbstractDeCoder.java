/*
 * Base class that gives decoders a helper for reading a 6-byte time field into a 12-digit string.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;

public abstract class AbstractDeCoder {

    // 6字节时间(年-2000,月,日,时,分,秒)转 yyMMddHHmmss
    protected String getTime(ByteBuf in) {
        StringBuilder time = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Each byte is printed in decimal, not BCD, padded to two digits, so byte 5 becomes
            // "05". Six bytes are consumed.
            time.append(String.format("%02d", in.readUnsignedByte()));
        }
        return time.toString();
    }
}
