/*
 * Location type codes and a logging helper for connection errors.
 */
package com.zw.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstantUtil {
    private static final Logger log = LoggerFactory.getLogger(ConstantUtil.class);

    public static final Integer LOCATION_TYPE_GPS = 1;
    public static final Integer LOCATION_TYPE_LBS = 2;
    public static final Integer LOCATION_TYPE_LBS_WIFI = 3;

    /**
     * Only logs the title, the channel and the cause's message; closing the connection is left to
     * the caller. cause must not be null.
     */
    public static void linkErrorColse(String title, String channel, Throwable cause) {
        log.error("{}-连接异常,关闭连接:{},{}", title, channel, cause.getMessage());
    }
}
