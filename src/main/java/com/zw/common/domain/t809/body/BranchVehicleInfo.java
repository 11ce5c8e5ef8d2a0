/*
 * Vehicle body: plate and colour, data type, source data type and serial, and untyped data.
 */
package com.zw.common.domain.t809.body;

import lombok.Data;

@Data
public class BranchVehicleInfo {
    private String vehicleNo;
    private Integer vehicleColor;
    private int dataType;
    private int sourceDataType;
    private int sourceMsgSn;
    private Object data;
}
