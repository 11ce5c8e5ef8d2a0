/*
 * Formats a date as yyyy-MM-dd HH:mm:ss, building a new SimpleDateFormat on each call so no
 * formatter is shared across threads.
 */
package com.zw.common.component;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Converter {

    public static String toString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
