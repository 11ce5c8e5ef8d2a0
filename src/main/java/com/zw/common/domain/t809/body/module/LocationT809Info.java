/*
 * Wraps a single T808GpsInfo fix so it can be listed in ReGpsInfo.
 */
package com.zw.common.domain.t809.body.module;

import com.zw.common.domain.t808.body.T808GpsInfo;
import lombok.Data;

@Data
public class LocationT809Info {
    private T808GpsInfo gpsInfo;
}
