/*
 * Alarm payload. The all-args constructor takes the content first and the type second, which is
 * easy to swap by mistake.
 */
package com.zw.common.devops.models;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DevopsAlarmInfo {
    private String content;
    private String alarmType;
}
