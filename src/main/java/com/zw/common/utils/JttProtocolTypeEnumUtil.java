/*
 * Static access to the 808 and 809 protocol type enums, plus a version lookup by device type.
 */
package com.zw.common.utils;

import java.util.Arrays;
import java.util.Objects;

public class JttProtocolTypeEnumUtil {

    public static JttProtocolTypeEnum[] getProtocolTypes() {
        return JttProtocolTypeEnum.values();
    }

    public static Recv809ProtTypeEnum[] getJT809ProtocolTypes() {
        return Recv809ProtTypeEnum.values();
    }

    public static int getDeviceVersionByDeviceType(String deviceType) {
        // Takes the first constant whose type equals deviceType; e.g. "11" gives 2019. A null or
        // unknown type falls back to 2013.
        return Arrays.stream(JttProtocolTypeEnum.values()).filter(type -> Objects.equals(type.getType(), deviceType))
                .map(JttProtocolTypeEnum::getVersion).findFirst().orElse(2013);
    }
}
