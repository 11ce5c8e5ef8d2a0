/*
 * General reply body: the serial and id of the message being answered, plus a result code.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

@Data
public class DeviceGeAck {
    private Integer msgSNACK;
    private Integer answerIDACK;
    private Integer result;
}
