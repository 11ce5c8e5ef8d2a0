/*
 * Runnable that consumes the Kafka topic configured under "down" and writes each record to the
 * matching device. Each record is JSON parsed as a Message: its desc names the device ID and its
 * data is turned into a T808Message. Records for devices that are unknown or have no channel are
 * logged and dropped. Failures are caught per record, so only consumer-level errors end the loop;
 * the consumer is then closed and the Kafka status work is stopped.
 */
package com.zw.worker;

import com.alibaba.fastjson.JSON;
import com.zw.common.config.kafka.KafkaConfig;
import com.zw.common.config.kafka.KafkaKeyEnum;
import com.zw.common.config.kafka.KafkaVarible;
import com.zw.common.domain.device.AbstractDevice;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.t808.T808Message;
import com.zw.handle.DeviceManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Objects;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ConsumerThread.class);

    private final String threadName;
    private final KafkaConfig kafkaConfig;
    private final DeviceManager deviceManager;

    public ConsumerThread(String threadName, KafkaConfig kafkaConfig, DeviceManager deviceManager) {
        this.threadName = threadName;
        this.kafkaConfig = kafkaConfig;
        this.deviceManager = deviceManager;
    }

    @Override
    public void run() {
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(kafkaConfig.consumerProps())) {
            consumer.subscribe(Collections.singletonList(kafkaConfig.getTopic().get("down")));
            while (!Thread.currentThread().isInterrupted()) {
                // The one-second poll returns even when no records arrive, so an interrupt is
                // noticed without waiting for traffic.
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    sendToDevice(record.value());
                }
            }
        } catch (Exception e) {
            log.error("{}消费kafka下行数据异常:{}", threadName, e.getMessage(), e);
        } finally {
            // Runs on every exit, whether by interrupt or by error, after try-with-resources has
            // closed the consumer.
            KafkaVarible.stopKafkaStatusWork(KafkaKeyEnum.GET_KAFKA_STATUS);
        }
    }

    private void sendToDevice(String value) {
        try {
            Message message = JSON.parseObject(value, Message.class);
            AbstractDevice device = deviceManager.getDeviceById(message.getDesc().getDeviceId());
            if (Objects.isNull(device) || Objects.isNull(device.getChannel())) {
                log.info("下行数据的终端不在线:{}", value);
                return;
            }
            // data is serialized back to JSON and parsed as T808Message, which converts whatever
            // generic object fastjson produced for it.
            device.writeAndFlush(JSON.parseObject(JSON.toJSONString(message.getData()), T808Message.class));
        } catch (Exception e) {
            log.error("下行数据处理异常:{}", value, e);
        }
    }
}
