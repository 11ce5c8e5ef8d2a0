/*
 * Binds the broker list and a map of topic names under the kafka prefix, and builds the property
 * sets for Kafka producers and consumers. Both sets use String serialization for keys and values.
 */
package com.zw.common.config.kafka;

import java.util.Map;
import java.util.Properties;

import lombok.Data;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "kafka")
public class KafkaConfig {
    private String bootstrapServers;
    // keys: instruct, t808, storage, t809, down
    private Map<String, String> topic;

    /**
     * Returns a new Properties on each call, so a caller may add settings without affecting other
     * producers.
     */
    public Properties producerProps() {
        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrapServers);
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        // a missing broker must not hold a Netty thread
        props.put("max.block.ms", 500);
        return props;
    }

    public Properties consumerProps() {
        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrapServers);
        // Every consumer built from these properties joins group protocol, so the partitions of a
        // topic are split among those consumers instead of each consumer reading every record.
        props.put("group.id", "protocol");
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        return props;
    }
}
