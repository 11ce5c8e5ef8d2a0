/*
 * Lists the supported 808 protocol variants. Lombok generates the getters and a constructor taking
 * the fields in declared order. Other code keys off type and version.
 */
package com.zw.common.utils;

import lombok.AllArgsConstructor;
import lombok.Getter;

// 808协议类型: 设备类型、名称、端口、版本、是否为第三方平台接入端口(端口>=10000不单独开启)
@Getter
@AllArgsConstructor
public enum JttProtocolTypeEnum {
    BASE_2011("0", "交通部JT/T808-2011(扩展)", 6994, 2011, false),
    BASE_2013("1", "交通部JT/T808-2013", 6995, 2013, false),
    BASE_2019("11", "交通部JT/T808-2019", 16995, 2019, false),
    HEI_BEI_2013("2", "JT/T808-2013监听", 16994, 2013, false),
    RECV_2013("5", "JT/T808-2013第三方平台接入", 6996, 2013, true),
    RECV_2019("12", "JT/T808-2019第三方平台接入", 16996, 2019, true),
    OLD_F3_2013("10", "F3超长待机JT/T808-2013", 16998, 2013, false);

    /**
     * Type strings are distinct across constants, so a lookup by type finds at most one.
     * DeCodeHead and T808Encoder test version == 2019.
     */
    private final String type;
    private final String name;
    private final int port;
    private final int version;
    private final boolean recv;
}
