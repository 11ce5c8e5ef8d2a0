/*
 * Pairs a message head with an untyped body. A clone can take a new serial or mobile without
 * changing the original head, but msgHead must be set before cloning.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class T808Message implements Cloneable {
    private T808MsgHead msgHead;
    private Object msgBody;

    // 复制消息头,消息体共用
    @Override
    public T808Message clone() {
        try {
            T808Message copy = (T808Message) super.clone();
            copy.msgHead = msgHead.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
