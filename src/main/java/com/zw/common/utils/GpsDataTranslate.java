/*
 * Converts coordinates given in millionths of a degree into shifted degrees. Points inside a fixed
 * lat/lon box get latitude and longitude shifts built from polynomial and sine terms. Every result
 * is rounded to six decimals and returned as [latitude, longitude].
 */
package com.zw.common.utils;

// WGS-84 坐标偏移为 GCJ-02(国内地图坐标)
public class GpsDataTranslate {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    // 入参为百万分之一度的纬度、经度；返回偏移后的[纬度, 经度](度)
    public static Double[] transform(long latitude, long longitude) {
        // E.g. 30000000 becomes 30.0 degrees.
        double lat = latitude / 1000000.0;
        double lon = longitude / 1000000.0;
        // Outside the box the point is returned unshifted and only rounded.
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new Double[] {MathUtil.formatLatLonDouble(lat), MathUtil.formatLatLonDouble(lon)};
        }
        // The shifts are computed relative to longitude 105 and latitude 35.
        double x = lon - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + wave(x, y, 160.0, 320.0);
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + wave(x, x, 150.0, 300.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Both shifts are scaled into degrees by latitude-dependent terms built from A and EE.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new Double[] {MathUtil.formatLatLonDouble(lat + dLat), MathUtil.formatLatLonDouble(lon + dLon)};
    }

    /**
     * Shared sine series. The latitude shift passes y as v and the longitude shift passes x, each
     * with its own two coefficients.
     */
    private static double wave(double x, double v, double c1, double c2) {
        double r = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(v * Math.PI) + 40.0 * Math.sin(v / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (c1 * Math.sin(v / 12.0 * Math.PI) + c2 * Math.sin(v * Math.PI / 30.0)) * 2.0 / 3.0;
        return r;
    }
}
