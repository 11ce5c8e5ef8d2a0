/*
 * Current wall-clock time in epoch milliseconds, as a long or as its decimal string.
 */
package com.zw.common.utils;

public class SystemTimeClock {

    public static long nowTimestamp() {
        return System.currentTimeMillis();
    }

    public static String getNowTime() {
        return String.valueOf(System.currentTimeMillis());
    }
}
