/*
 * Pairs a MsgDesc header with an untyped data payload, the same shape as Message.
 */
package com.zw.common.domain;

import com.zw.common.domain.message.MsgDesc;
import lombok.Data;

@Data
public class MonitorStateInfo {
    private MsgDesc desc;
    private Object data;
}
