/*
 * Current time and yyMMddHHmmss conversions, using the JVM default time zone.
 */
package com.zw.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {

    public static long getNowTimestamp() {
        return System.currentTimeMillis();
    }

    public static long getNowSecondTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static String getNowTimeTommddhhmmss() {
        // Creates a new SimpleDateFormat on each call, because that class is not thread-safe and
        // these static methods may run on many threads.
        return new SimpleDateFormat("MMddHHmmss").format(new Date());
    }

    public static String getTimsStampToyymmddhhmmss(long timestamp) {
        return new SimpleDateFormat("yyMMddHHmmss").format(new Date(timestamp));
    }

    // yyMMddHHmmss 转秒级时间戳
    public static long getSecondTime(String time) throws ParseException {
        // Throws ParseException when the text does not match the pattern. SimpleDateFormat's
        // century rule resolves the two-digit year.
        return new SimpleDateFormat("yyMMddHHmmss").parse(time).getTime() / 1000;
    }
}
