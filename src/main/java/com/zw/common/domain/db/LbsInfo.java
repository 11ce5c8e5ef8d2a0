/*
 * One cell tower reading: country code, network code, area code, cell id and signal strength.
 */
package com.zw.common.domain.db;

import lombok.Data;

@Data
public class LbsInfo {
    private Integer countryCode;
    private Integer mnc;
    private Integer areaCode;
    private Integer cellId;
    private int signalStrength;
}
