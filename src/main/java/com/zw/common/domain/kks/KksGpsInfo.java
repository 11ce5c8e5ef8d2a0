/*
 * A fix record with fix and upload times, satellites, raw and converted coordinates, speed,
 * status, heading, one cell reading, reporting model, supplements and mileage. ACC starts at 0
 * instead of null.
 */
package com.zw.common.domain.kks;

import lombok.Data;

@Data
public class KksGpsInfo {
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
    private Integer MCC;
    private Integer MNC;
    private Integer LAC;
    private Integer cellID;
    private Integer ACC = 0;
    private Integer reportingModel;
    private Integer supplements;
    private Double mileage;
}
