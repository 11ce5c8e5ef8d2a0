/*
 * Holds one decoded message: its id, a check value, an optional sub-signalling id, SIM and IP
 * strings, and an untyped body.
 */
package com.zw.common.domain.bsj;

import lombok.Data;

@Data
public class BsjMessage {
    private int msgID;
    private int msgCheck;
    private Integer subSignallingId;
    private String simIp;
    private String tempSimNum;
    private Object msgBody;
}
