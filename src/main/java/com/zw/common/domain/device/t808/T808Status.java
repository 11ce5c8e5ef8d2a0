/*
 * Packs four flags into status bits 0 to 3: acc, location, latitude inverted, longitude.
 */
package com.zw.common.domain.device.t808;

import lombok.Data;

@Data
public class T808Status {
    private long acc;
    private long location;
    private long latitude;
    private long longitude;

    /**
     * latitude 为 1 表示北纬，808 状态位 2 为 1 表示南纬
     */
    public long getStatus() {
        // Example: acc 1, location 1, latitude 1, longitude 0 gives 1|2|0|0 = 3. Each value is
        // expected to be 0 or 1, since larger values spill into higher bits.
        return acc | location << 1 | (latitude ^ 1) << 2 | longitude << 3;
    }
}
