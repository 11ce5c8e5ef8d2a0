/*
 * Vehicle body: plate, colour, data type, data length, untyped data and an invalid flag.
 */
package com.zw.common.domain.t809.body;

import lombok.Data;

@Data
public class MainVehicleInfo {
    private String vehicleNo;
    private Integer vehicleColor;
    private Integer dataType;
    private int dataLength;
    private Object data;
    private boolean invalid;
}
