/*
 * Protocol variants for 809 platforms, each with a type code, a display name and a port.
 * T809ConstantUtil detects 2019 by matching type "1019".
 */
package com.zw.common.utils;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum Recv809ProtTypeEnum {
    T809_2011("100", "交通部JT/T809-2011", 7011),
    T809_2019("1019", "交通部JT/T809-2019", 7019);

    private final String type;
    private final String name;
    private final int port;
}
