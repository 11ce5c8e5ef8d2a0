/*
 * Send-target codes for messages, where TO_ACTIVE_SAFETY is carried as value 1.
 */
package com.zw.common.paasenum;

public enum MessageSendTypeEnum {
    TO_ACTIVE_SAFETY(1);

    public final int value;

    MessageSendTypeEnum(int value) {
        this.value = value;
    }
}
