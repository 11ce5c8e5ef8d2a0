/*
 * A decoded location fix. LocationInfoUtil maps it to a LocationInfo, turning null alarm, status
 * and speed into 0, and T808GpsInfoToStrom adds the raw coordinates, the lbs and Wi-Fi lists and
 * electricityCheck.
 */
package com.zw.common.domain.t808.body;

import com.zw.common.domain.t808.T809Plat;
import com.zw.common.domain.t808.body.f3.LbsData;
import com.zw.common.domain.t808.body.f3.WifisData;
import java.util.List;
import lombok.Data;

@Data
public class T808GpsInfo {
    private Long alarm;
    private Long status;
    private Double latitude;
    private Double longitude;
    private Double originalLatitude;
    private Double originalLongitude;
    private Integer altitude;
    private Double speed;
    private Double direction;
    private String time;
    private Double mileage;
    private Integer signalStrength;
    private Integer satellitesNumber;
    private Integer locationType;
    private Integer electricityCheck;
    private List<LbsData> lbsData;
    private List<WifisData> wifisData;
    /**
     * Both default to 0. An invalid value of 0 is never treated as filtered by
     * T809PlatformParam.isInvalidFiltering.
     */
    private Integer reissue = 0;
    private Integer invalid = 0;
    private Integer swiftNumber;
    private List<T809Plat> t809PlatList;
}
