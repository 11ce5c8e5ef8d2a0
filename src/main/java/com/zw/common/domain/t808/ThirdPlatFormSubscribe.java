/*
 * Maps one platform id to the identifications listed for it.
 */
package com.zw.common.domain.t808;

import java.util.List;
import lombok.Data;

@Data
public class ThirdPlatFormSubscribe {
    private String platId;
    private List<String> identifications;
}
