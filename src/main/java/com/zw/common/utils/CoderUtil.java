/*
 * Static readers for unsigned big-endian fields; each one advances the buffer's reader index.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;

public class CoderUtil {

    public static Integer getByte(ByteBuf in) {
        return (int) in.readUnsignedByte();
    }

    public static Integer getShort(ByteBuf in) {
        return in.readUnsignedShort();
    }

    public static Integer get3Bytes(ByteBuf in) {
        return in.readUnsignedMedium();
    }

    /**
     * Returned as Long because an unsigned 32-bit value can exceed Integer.MAX_VALUE; e.g.
     * 0xFFFFFFFF is 4294967295.
     */
    public static Long getInt(ByteBuf in) {
        return in.readUnsignedInt();
    }

    public static byte[] getBytes(ByteBuf in, int length) {
        byte[] bytes = new byte[length];
        // Throws IndexOutOfBoundsException if fewer than length bytes are readable.
        in.readBytes(bytes);
        return bytes;
    }
}
