/*
 * Generic envelope: a MsgDesc header plus untyped data.
 */
package com.zw.common.domain.message;

import lombok.Data;

@Data
public class Message {
    private MsgDesc desc;
    private Object data;
}
