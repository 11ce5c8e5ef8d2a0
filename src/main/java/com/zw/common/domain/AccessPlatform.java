/*
 * Plain holder for a platform's IP address and its integer status.
 */
package com.zw.common.domain;

import lombok.Data;

@Data
public class AccessPlatform {
    private String ip;
    private Integer status;
}
