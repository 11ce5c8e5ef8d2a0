/*
 * Holds a fixed alarm type label for use with DevopsAlarmInfo.
 */
package com.zw.common.devops;

public class DevopsConstant {
    public static final String WAIT_DATA_ALARM = "数据积压告警";
}
