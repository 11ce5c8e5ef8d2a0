/*
 * Helpers for uppercase hex dumps and for extracting bits from numbers.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public class ConverUtil {

    // 不移动读索引
    public static String getHexBuf(ByteBuf buf) {
        return ByteBufUtil.hexDump(buf).toUpperCase();
    }

    public static String getHexBytes(byte[] bytes) {
        return ByteBufUtil.hexDump(bytes).toUpperCase();
    }

    // 取第start位到第end位(含)的值
    public static Integer binaryDigit(int value, int start, int end) {
        // Example: value 22 (binary 10110) with start 1 and end 3 shifts to 1011, then masks with
        // 111, giving 3. end must not be below start.
        return (value >>> start) & ((1 << (end - start + 1)) - 1);
    }

    public static int binaryLongWithOne(long value, int bit) {
        // Returns 0 or 1; e.g. value 5 with bit 2 gives 1.
        return (int) ((value >>> bit) & 1);
    }

    public static int binaryIntegerWithOne(int value, int bit) {
        return (value >>> bit) & 1;
    }
}
