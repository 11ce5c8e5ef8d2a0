/*
 * Identifies a device by its identification and its device type.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class DeviceUnbound {
    private String identification;
    private String deviceType;
}
