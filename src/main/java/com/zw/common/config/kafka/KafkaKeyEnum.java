/*
 * Names the worker whose running flag and start time KafkaVarible tracks; there is one constant.
 */
package com.zw.common.config.kafka;

public enum KafkaKeyEnum {
    GET_KAFKA_STATUS
}
