/*
 * Rounds doubles half-up to a given number of decimal places.
 */
package com.zw.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {

    public static Double formatDouble(double value, int scale) {
        // valueOf works from the double's shortest decimal text, so 1.0000005 rounded to 6 places
        // gives 1.000001. NaN or infinity throws NumberFormatException.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static Double formatLatLonDouble(double value) {
        return formatDouble(value, 6);
    }
}
