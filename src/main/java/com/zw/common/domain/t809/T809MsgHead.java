package com.zw.common.domain.t809;

import lombok.Data;

@Data
public class T809MsgHead {
    private Integer msgLength;
    private Integer msgSN;
    private Integer msgID;
    private Integer msgGNSSCenterID;
    private String versionFlag;
    private Integer encryptFlag;
    private Long encryptKey;
    private Long time;
}
