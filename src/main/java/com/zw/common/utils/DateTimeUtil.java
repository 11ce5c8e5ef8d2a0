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
        return new SimpleDateFormat("MMddHHmmss").format(new Date());
    }

    public static String getTimsStampToyymmddhhmmss(long timestamp) {
        return new SimpleDateFormat("yyMMddHHmmss").format(new Date(timestamp));
    }

    /** 时间文本(yyMMddHHmmss 或 yyyy-MM-dd HH:mm:ss)转秒级时间戳 */
    public static long getSecondTime(String time) throws ParseException {
        String pattern = time.length() == 12 ? "yyMMddHHmmss" : "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat(pattern).parse(time).getTime() / 1000;
    }
}
