/*
 * Concrete device type with no added members; ServiceT809Manager creates these for vehicles
 * reported by a platform.
 */
package com.zw.common.domain.device;

public class OnlineDevice extends AbstractDevice {
}
