package com.zw.common.domain.device.t808;

import lombok.Data;

@Data
public class T808Status {
    private long acc;
    private long location;
    private long latitude;
    private long longitude;

    public long getStatus() {
        return acc | location << 1 | latitude << 2 | longitude << 3;
    }
}
