/*
 * Envelope holding a message id, a serial, a protocol type and an untyped body.
 */
package com.zw.common.domain.kks;

import lombok.Data;

@Data
public class KksMsg {
    private Integer msgId;
    private int msgSn;
    private Integer protocolType;
    private Object body;
}
