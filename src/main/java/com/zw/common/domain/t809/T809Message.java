/*
 * Pairs a T809MsgHead with an untyped body; ServiceT809Manager writes these to platform channels.
 */
package com.zw.common.domain.t809;

import lombok.Data;

@Data
public class T809Message {
    private T809MsgHead msgHead;
    private Object msgBody;
}
