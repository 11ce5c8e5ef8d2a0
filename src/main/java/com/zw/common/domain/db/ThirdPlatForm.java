/*
 * Plain record of a platform's id and its IP address.
 */
package com.zw.common.domain.db;

import lombok.Data;

@Data
public class ThirdPlatForm {
    private String id;
    private String platformIp;
}
