/*
 * The common location record that LocationInfoUtil builds from a decoded fix and its bound
 * monitor. The monitor fields come from MonitorInfo, and uploadTime is stamped when the record is
 * built.
 */
package com.zw.common.domain.message;

import lombok.Data;

@Data
public class LocationInfo {
    private String monitorId;
    private String monitorName;
    private Integer monitorType;
    private String deviceId;
    private String deviceNumber;
    private String simcardNumber;
    private Integer plateColor;
    private String protocolType;
    private Long alarm;
    private Long status;
    private Double longitude;
    private Double latitude;
    private Integer altitude;
    private Double gpsSpeed;
    private Double direction;
    private String gpsTime;
    private String uploadTime;
    private Double gpsMileage;
    private Integer signalStrength;
    private Integer satellitesNumber;
    private Integer locationType;
    /**
     * Both start at 0. getT808Location overwrites reissue with the fix's value, so a null there
     * makes this field null.
     */
    private Integer reissue = 0;
    private Integer safety = 0;
}
