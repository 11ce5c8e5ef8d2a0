/*
 * Fix data with raw and converted coordinates, speed, heading, status and cell and Wi-Fi lists.
 * getBSJLocation copies the time, the converted coordinates, speed, direction, status, signal
 * strength and location type. The raw coordinates, the antenna and the lists are not carried over.
 */
package com.zw.common.domain.bsj;

import com.zw.common.domain.t808.body.LbsMsg;
import com.zw.common.domain.t808.body.WiFiMsg;
import java.util.List;
import lombok.Data;

@Data
public class GpsInfo {
    private String time;
    private Double originalLatitude;
    private Double originalLongitude;
    private Double latitude;
    private Double longitude;
    private Double speed;
    private Double direction;
    private int antenna;
    private int status;
    private int signalStrength;
    private Integer locationType;
    private List<LbsMsg> singleLBS;
    private List<LbsMsg> manyLBS;
    private List<WiFiMsg> wifis;
}
