/*
 * A Lombok data holder for one vehicle's id, status, speed, brand, monitor type, device type and
 * latest position and monitor times.
 */
package com.zw.pcommon;

import java.util.Date;
import lombok.Data;

@Data
public class ClientVehicleInfo {
    private String vehicleId;
    private Integer vehicleStatus;
    private String speed;
    private String brand;
    private Integer monitorType;
    private Date latestGpsDate;
    private Long lastMonitorTime;
    private String deviceType;
}
