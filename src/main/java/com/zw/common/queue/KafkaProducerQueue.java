/*
 * Spring bean that publishes objects to Kafka as fastjson strings. It creates one producer after
 * injection and closes it on shutdown. The four public send methods differ only in the topic key
 * they look up in KafkaConfig's topic map. Sends are asynchronous and failures are only logged.
 */
package com.zw.common.queue;

import com.alibaba.fastjson.JSON;
import com.zw.common.config.kafka.KafkaConfig;
import com.zw.common.domain.instruct.DeviceInstruct;
import com.zw.common.domain.message.Message;

import java.time.Duration;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KafkaProducerQueue {
    private static final Logger log = LoggerFactory.getLogger(KafkaProducerQueue.class);

    @Autowired
    private KafkaConfig kafkaConfig;

    private KafkaProducer<String, String> producer;

    @PostConstruct
    public void init() {
        // Needs kafkaConfig to be injected first, which is why this runs in PostConstruct and not
        // in the constructor.
        producer = new KafkaProducer<>(kafkaConfig.producerProps());
    }

    @PreDestroy
    public void close() {
        // Waits at most one second for buffered records to be sent before closing.
        producer.close(Duration.ofSeconds(1));
    }

    public void sendToInstruct(DeviceInstruct instruct) {
        send("instruct", instruct);
    }

    public void sendToT808Msg(Message message) {
        send("t808", message);
    }

    public void sendToStorageMsg(Message message) {
        send("storage", message);
    }

    public void sendToT809Msg(Message message) {
        send("t809", message);
    }

    private void send(String topicKey, Object value) {
        // The topic is looked up by key, e.g. "t808"; a key missing from the map yields null here.
        String topic = kafkaConfig.getTopic().get(topicKey);
        try {
            // No record key is set, so the producer chooses the partition. The callback reports
            // failures that happen after send returns.
            producer.send(new ProducerRecord<>(topic, JSON.toJSONString(value)), (metadata, e) -> {
                if (e != null) {
                    log.error("发送kafka消息失败,主题：{}，{}", topic, e.getMessage());
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously by send, so callers never see them.
            log.error("发送kafka消息异常,主题：{}，{}", topic, e.getMessage());
        }
    }
}
