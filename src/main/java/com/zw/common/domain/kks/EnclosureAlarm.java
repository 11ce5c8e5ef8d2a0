/*
 * One alarm report with fix and upload times, satellites, raw and converted coordinates, location
 * type, speed, status, heading, a single cell reading with its length, device, voltage, GSM
 * signal, alarm and language codes, an enclosure id and mileage. mileage is a primitive, so it
 * defaults to 0 while the other numbers default to null.
 */
package com.zw.common.domain.kks;

import lombok.Data;

@Data
public class EnclosureAlarm {
    private String time;
    private String uploadTime;
    private Integer satelliteNumber;
    private Double originalLatitude;
    private Double originalLongitude;
    private Integer locationType;
    private Double latitude;
    private Double longitude;
    private Integer speed;
    private Long status;
    private Double direction;
    private Integer lbsLen;
    private Integer mcc;
    private Integer mnc;
    private Integer lac;
    private Integer cellId;
    private Integer device;
    private Integer voltage;
    private Integer gsmSignal;
    private Integer alarm;
    private Integer language;
    private Integer enclosureId;
    private long mileage;
}
