/*
 * LocationInfo plus raw coordinates, cell and Wi-Fi lists, an electricity value, an alarm id set
 * and a vehicle status. Equality includes the inherited location fields because callSuper is set.
 */
package com.zw.common.domain.message;

import com.zw.common.domain.t808.body.f3.LbsData;
import com.zw.common.domain.t808.body.f3.WifisData;
import java.util.List;
import java.util.Set;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class LocationStromInfo extends LocationInfo {
    private Double originalLongitude;
    private Double originalLatitude;
    private List<LbsData> lbsData;
    private List<WifisData> wifisData;
    private Integer elecData;
    private Set<Integer> allPushAlarmSet;
    private Integer vehicleStatus;
}
