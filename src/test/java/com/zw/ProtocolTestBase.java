/*
 * Shared base for tests. It starts the application on fixed ports with an embedded Kafka broker
 * holding the protocol topics, and offers helpers for the sides a test drives. The web link on
 * port 7000 uses frames of a 4-byte length followed by UTF-8 JSON with desc and data. The Kafka
 * helpers create a fresh consumer that sees only new records and poll it for a text. read808Frame
 * takes one 808 frame off a raw socket.
 */
package com.zw;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * One application context for every test: each test class extends this and adds no context
 * configuration of its own, so the listeners are bound once.
 */
@SpringBootTest(classes = ProtocolApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "kafka.bootstrap-servers",
        topics = {"protocol-instruct", "protocol-t808", "protocol-storage", "protocol-t809", "protocol-down"})
public abstract class ProtocolTestBase {

    @Autowired
    protected EmbeddedKafkaBroker broker;

    protected static Socket webClient(String clientId) throws Exception {
        Socket socket = new Socket("127.0.0.1", 7000);
        // With a 5-second timeout, a missing reply makes readWeb throw instead of hanging.
        socket.setSoTimeout(5000);
        // The client identifies itself with message 3079 before the test sends anything else.
        sendWeb(socket, 3079, clientId);
        return socket;
    }

    protected static void sendWeb(Socket socket, int msgId, Object data) throws Exception {
        JSONObject desc = new JSONObject();
        desc.put("msgID", msgId);
        sendWeb(socket, desc, data);
    }

    protected static void sendWeb(Socket socket, JSONObject desc, Object data) throws Exception {
        JSONObject message = new JSONObject();
        message.put("desc", desc);
        message.put("data", data);
        byte[] bytes = JSON.toJSONString(message).getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // DataOutputStream writes the length big-endian, so a 20-byte JSON goes out as 00 00 00 14
        // followed by the bytes.
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** Reads web frames until one has the given msgID; throws on the socket timeout. */
    protected static JSONObject readWeb(Socket socket, int msgId) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            // Frames with another msgID are read in full and discarded, which keeps the stream
            // aligned on the next length.
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            JSONObject message = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
            if (message.getJSONObject("desc").getIntValue("msgID") == msgId) {
                return message;
            }
        }
    }

    protected Consumer<String, String> kafkaConsumer(String topic) {
        // A group ID built from nanoTime gives each consumer its own group, so no offsets carry
        // over from earlier consumers.
        Map<String, Object> props = KafkaTestUtils.consumerProps("test-" + System.nanoTime(), "true", broker);
        // latest makes the consumer skip records produced before its assignment, so a test must
        // create it before triggering the message.
        props.put("auto.offset.reset", "latest");
        Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(props, new StringDeserializer(), new StringDeserializer()).createConsumer();
        // Subscribes the consumer and waits until the topic's partition is assigned, so records
        // sent afterwards are seen.
        broker.consumeFromAnEmbeddedTopic(consumer, topic);
        return consumer;
    }

    /** Polls until a record value contains the text, or returns null after the timeout. */
    protected static String kafkaValue(Consumer<String, String> consumer, String text, long millis) {
        // The deadline is checked only between polls, so a call can run up to about 200 ms past
        // millis.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                if (record.value().contains(text)) {
                    return record.value();
                }
            }
        }
        return null;
    }

    /** Reads the next 808 frame, unescaped, from its head to its end flag. */
    protected static ByteBuf read808Frame(InputStream in) throws Exception {
        // Bytes before the opening 0x7E are skipped. A read of -1 means the peer closed, and the
        // assert fails instead of looping forever.
        for (int b = in.read(); b != 0x7E; b = in.read()) {
            assertTrue(b >= 0, "link closed");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int b = in.read(); b != 0x7E; b = in.read()) {
            // 7D 02 becomes 7E, and 7D followed by any other byte becomes 7D; for example, 7D 01
            // yields 7D.
            frame.write(b == 0x7D ? (in.read() == 0x02 ? 0x7E : 0x7D) : b);
        }
        // The returned buffer excludes the opening flag but ends with the closing 0x7E.
        frame.write(0x7E);
        return Unpooled.wrappedBuffer(frame.toByteArray());
    }
}
