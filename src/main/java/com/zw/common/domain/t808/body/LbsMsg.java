/*
 * One cell reading: MCC, MNC, LAC, CI, RSSI and a time string.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

@Data
public class LbsMsg {
    private Integer MCC;
    private Integer MNC;
    private Integer LAC;
    private Integer CI;
    private Integer RSSI;
    private String time;
}
