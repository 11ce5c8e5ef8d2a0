/*
 * A device command record: message id and serial, online number, protocol, monitor, an isUp flag
 * and the command text.
 */
package com.zw.common.domain.instruct;

import lombok.Data;

@Data
public class DeviceInstruct {
    private Integer msgId;
    private Integer msgSn;
    private String onlineNum;
    private Integer protocol;
    private String monitorId;
    private String monitorName;
    private int isUp;
    private String instruct;
}
