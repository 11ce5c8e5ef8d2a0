/*
 * One Wi-Fi access point, given as a MAC address and a signal strength.
 */
package com.zw.common.domain.db;

import lombok.Data;

@Data
public class WifiInfo {
    private String mac;
    private Integer rssi;
}
