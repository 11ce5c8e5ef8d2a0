/*
 * Describes a monitor with its bound device and SIM. LocationInfoUtil copies every field except
 * identification onto the locations it builds, and stores deviceType as protocolType.
 */
package com.zw.common.domain;

import lombok.Data;

@Data
public class MonitorInfo {
    private String identification;
    private String monitorId;
    private String monitorName;
    private Integer monitorType;
    private String deviceId;
    private String deviceNumber;
    private String deviceType;
    private String simcardNumber;
    private Integer plateColor;
}
