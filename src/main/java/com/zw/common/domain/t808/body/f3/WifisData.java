/*
 * Wraps a list of Wi-Fi readings; it is carried as LocationStromInfo.wifisData.
 */
package com.zw.common.domain.t808.body.f3;

import com.zw.common.domain.t808.body.WiFiMsg;
import java.util.List;
import lombok.Data;

@Data
public class WifisData {
    private List<WiFiMsg> wiFiMsg;
}
