/*
 * True only when protocolType's string form is "1019", so both Integer 1019 and "1019" match, and
 * null does not.
 */
package com.zw.common.utils;

import java.util.Objects;

public class T809ConstantUtil {

    public static boolean get2019ProtocolType(Object protocolType) {
        return Objects.equals(String.valueOf(protocolType), Recv809ProtTypeEnum.T809_2019.getType());
    }
}
