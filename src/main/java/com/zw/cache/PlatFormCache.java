/*
 * Builds the key for a vehicle from its plate and colour, so plate A1 with colour 2 gives A1_2.
 */
package com.zw.cache;

public class PlatFormCache {

    // 绑定关系中809车辆的唯一标识：车牌号_车牌颜色
    public static String getMonitorOnilne(String vehicleNo, Integer vehicleColor) {
        return vehicleNo + "_" + vehicleColor;
    }
}
