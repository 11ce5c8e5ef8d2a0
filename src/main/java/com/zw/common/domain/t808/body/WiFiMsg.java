/*
 * One Wi-Fi access point: MAC address and signal strength.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

@Data
public class WiFiMsg {
    private String mac;
    private Integer rssi;
}
