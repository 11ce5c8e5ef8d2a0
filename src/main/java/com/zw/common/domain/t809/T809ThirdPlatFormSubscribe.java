/*
 * Maps one identification to a list of setting ids.
 */
package com.zw.common.domain.t809;

import java.util.List;
import lombok.Data;

@Data
public class T809ThirdPlatFormSubscribe {
    private String identification;
    private List<String> settingIds;
}
