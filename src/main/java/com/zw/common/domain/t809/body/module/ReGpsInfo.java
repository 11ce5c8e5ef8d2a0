/*
 * Holds a gnssCnt count and a list of wrapped fixes.
 */
package com.zw.common.domain.t809.body.module;

import java.util.List;
import lombok.Data;

@Data
public class ReGpsInfo {
    private Integer gnssCnt;
    private List<LocationT809Info> gpsInfoList;
}
