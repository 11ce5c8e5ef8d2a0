/*
 * A platform id with an integer type code.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class T809Plat {
    private String platId;
    private Integer type;
}
