/*
 * Header for a message: id, device and monitor identity, mobile, system time string, send type,
 * platform id, message type and a uuid.
 */
package com.zw.common.domain.message;

import lombok.Data;

@Data
public class MsgDesc {
    private Integer msgID;
    private String deviceId;
    private String deviceNumber;
    private String mobile;
    private String monitorId;
    private String monitorName;
    private Integer monitorType;
    private String sysTime;
    private Integer sendType;
    private String t809PlatId;
    private Integer messageType;
    private String uuid;
}
