/*
 * Message header: id, serial, mobile, device type, body size, version, package count and number,
 * and a protocol type that is kept out of fastjson output. clone is a shallow field copy. Every
 * field is a primitive, a boxed number, a String or an enum, so the copy shares nothing mutable
 * with the original.
 */
package com.zw.common.domain.t808;

import com.alibaba.fastjson.annotation.JSONField;
import com.zw.common.utils.JttProtocolTypeEnum;

import lombok.Data;

@Data
public class T808MsgHead implements Cloneable {
    private Integer msgID;
    private Integer msgSN;
    private String mobile;
    private String deviceType;
    private int bodySize;
    private int version;
    private int packageSum;
    private int packageNO;
    @JSONField(serialize = false)
    private JttProtocolTypeEnum protocolType;

    @Override
    public T808MsgHead clone() {
        try {
            return (T808MsgHead) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
