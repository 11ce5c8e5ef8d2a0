/*
 * Settings of one platform. Login matches them by centerId, userId and password and then attaches
 * them to the channel.
 */
package com.zw.common.domain.t809;

import java.util.Objects;
import lombok.Data;

@Data
public class T809PlatformParam {
    private String id;
    private Integer centerId;
    private Long userId;
    private String password;
    private Integer protocolType;
    private Integer serverStatus;
    private Integer invalidFiltering;
    private Integer mainClient;
    private Integer branchServer;

    public boolean isInvalidFiltering(int invalid) {
        // True only when the setting equals 1 and invalid is 1. A null setting always gives false.
        return Objects.equals(invalidFiltering, 1) && invalid == 1;
    }
}
