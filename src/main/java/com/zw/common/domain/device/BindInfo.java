/*
 * Carries a binding change: the identification and device type, the old pair of the same, and the
 * monitor bound.
 */
package com.zw.common.domain.device;

import com.zw.common.domain.MonitorInfo;
import lombok.Data;

@Data
public class BindInfo {
    private String identification;
    private String deviceType;
    private String oldIdentification;
    private String oldDeviceType;
    private MonitorInfo monitorInfo;
}
