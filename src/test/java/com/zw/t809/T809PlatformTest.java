/*
 * Plays a JT/T 809 subordinate platform against the server's 7011 (2011) and 7019 (2019) ports
 * over raw sockets. Setup writes two platform settings and four vehicle bindings; tests then log
 * in, send 0x1200 vehicle frames and check the replies. frame() builds, CRC-checks and escapes
 * head and body in the way read() undoes and verifies. The head is 22 bytes, or 30 on the 2019
 * port, so reply offsets in assertions are head length plus field position. Effects that reach
 * Redis, the web client socket and Kafka are polled.
 */
package com.zw.t809;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zw.ProtocolTestBase;
import com.zw.protocol.t809.T809Manager;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.apache.kafka.clients.consumer.Consumer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.Jedis;

/** An 809 subordinate platform on the 2011 (7011) and 2019 (7019) ports. */
class T809PlatformTest extends ProtocolTestBase {
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * Center ids sent in every head; they must match the settings rows, and 999 matches none.
     */
    private static final int CENTER = 8090011;
    private static final int CENTER_2019 = 8090019;

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private T809Manager t809Manager;

    @BeforeEach
    void platformsAndBindings() {
        // Both settings are enabled; 100 is the 2011 protocol_type and 1019 the 2019 one.
        String sql = "REPLACE INTO t809_setting (id, center_id, user_id, password, protocol_type, server_status) VALUES (?, ?, ?, ?, ?, 1)";
        jdbc.update(sql, "t809-test-2011", CENTER, 1011, "pwd2011", 100);
        jdbc.update(sql, "t809-test-2019", CENTER_2019, 1019, "pwd2019", 1019);
        sql = "REPLACE INTO monitor_binding (identification, device_type, device_id, simcard_number, monitor_id, monitor_name, monitor_type, plate_color)"
                + " VALUES (?, ?, ?, ?, ?, ?, 0, 2)";
        for (int i = 1; i <= 3; i++) {
            // Vehicles 1 to 3 are identified by plate plus "_2" (colour 2); vehicle 3 has no SIM
            // number.
            jdbc.update(sql, "京A8090" + i + "_2", "100", "t809-dev-" + i, i == 3 ? null : "1380809000" + i, "t809-mon-" + i, "京A8090" + i);
        }
        jdbc.update(sql, "京B80919_2", "1019", "t809-dev-19", "13808090019", "t809-mon-19", "京B80919");
    }

    @Test
    void loginLinkTestAndFaults() throws Exception {
        try (Socket platform = login(7011, CENTER, false, 1011, "pwd2011")) {
            send(platform, 0x1005, CENTER, false, new byte[0]);
            assertEquals(0x1006, msgId(read(platform)));
            // a frame with a bad CRC is dropped: the next answer is the one of the following link test
            platform.getOutputStream().write(frame(0x1003, CENTER, false, Arrays.copyOf(loginBody(1011, "pwd2011", false), 12), true));
            send(platform, 0x1005, CENTER, false, new byte[0]);
            assertEquals(0x1006, msgId(read(platform)));
            // after the logout, vehicle data is not handled any more
            send(platform, 0x1003, CENTER, false, Arrays.copyOf(loginBody(1011, "pwd2011", false), 12));
            assertEquals(0x1004, msgId(read(platform)));
            // Sent after logout, it gets no answer, so the next frame read is the link test reply.
            send(platform, 0x1200, CENTER, false, vehicle("京A80901", 0x1208, new byte[0]));
            send(platform, 0x1005, CENTER, false, new byte[0]);
            assertEquals(0x1006, msgId(read(platform)));
        }
        try (Socket platform = connect(7011)) {
            send(platform, 0x1001, CENTER, false, loginBody(1011, "wrong", false));
            ByteBuffer rsp = read(platform);
            assertEquals(0x1002, msgId(rsp));
            // The result is the first body byte, after the 22-byte head; 4 follows the wrong
            // password, and the server then closes, ending read with EOFException.
            assertEquals(4, rsp.get(22));
            assertThrows(EOFException.class, () -> read(platform));
        }
        try (Socket platform = connect(7011)) {
            send(platform, 0x1001, 999, false, loginBody(1011, "pwd2011", false));
            assertEquals(2, read(platform).get(22));
        }
    }

    @Test
    void registerBoundAndUnbound() throws Exception {
        del("t809-mon-1-vehiclestatus");
        try (Socket platform = login(7011, CENTER, false, 1011, "pwd2011")) {
            // The unbound plate goes first; it gets no answer, so the first reply read belongs to
            // the bound one.
            send(platform, 0x1200, CENTER, false, vehicle("京C00000", 0x1201, register(false)));
            send(platform, 0x1200, CENTER, false, vehicle("京A80901", 0x1201, register(false)));
            ByteBuffer ack = read(platform);
            assertEquals(0x9200, msgId(ack));
            // 22 + 22 skips head, 21-byte plate and colour byte to the sub-type; 22 + 28 skips
            // sub-type and data length to the result.
            assertEquals(0x9201, ack.getShort(22 + 22) & 0xFFFF);
            assertEquals(0, ack.get(22 + 28));
            // the unbound vehicle was not answered, and the bound one is online with its heartbeat status
            send(platform, 0x1005, CENTER, false, new byte[0]);
            assertEquals(0x1006, msgId(read(platform)));
            assertNotNull(redisValue("t809-mon-1-vehiclestatus", true));
        }
        // the link closed: its vehicles go offline and their status is removed
        assertNull(redisValue("t809-mon-1-vehiclestatus", false));
        try (Socket platform = login(7019, CENTER_2019, true, 1019, "pwd2019")) {
            send(platform, 0x1200, CENTER_2019, true, vehicle("京B80919", 0x1201, register(true)));
            ByteBuffer ack = read(platform);
            // With a 30-byte head the sub-type is at 52; data starts at 58 with 0x1201, and the
            // result sits six bytes in, at 64.
            assertEquals(0x9201, ack.getShort(30 + 22) & 0xFFFF);
            assertEquals(0x1201, ack.getShort(30 + 28) & 0xFFFF);
            assertEquals(0, ack.get(30 + 34));
        }
    }

    @Test
    void positionsReachRedisWebAndStorage() throws Exception {
        del("t809-mon-2-vehiclestatus");
        Consumer<String, String> storage = kafkaConsumer("protocol-storage");
        try (Socket web = webClient("t809-web"); Socket platform = login(7011, CENTER, false, 1011, "pwd2011")) {
            sendWeb(web, 3080, JSONArray.parseArray("[\"1_t809-dev-2\",\"1_t809-dev-3\"]"));
            Thread.sleep(300);
            send(platform, 0x1200, CENTER, false, vehicle("京A80902", 0x1202, gps(116.397128, 39.916527, 60)));
            JSONObject push = readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody");
            assertEquals(39.916527, push.getDoubleValue("latitude"), 1e-6);
            assertEquals(116.397128, push.getDoubleValue("longitude"), 1e-6);
            assertTrue(redisValue("t809-mon-2-vehiclestatus", true).contains("t809-mon-2"));
            assertNotNull(kafkaValue(storage, "t809-mon-2", 10000));

            // 京A80903 is bound without SIM number while another vehicle has a forwarding platform
            t809Manager.subscribe("t809-none", "t809-none");
            // Batch body: count 2, then two 36-byte records, each pushed to the web client in
            // order.
            byte[] batch = concat(new byte[] {2}, gps(113.1, 23.1, 10), gps(113.2, 23.2, 20));
            send(platform, 0x1200, CENTER, false, vehicle("京A80903", 0x1203, batch));
            assertEquals(23.1, readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody").getDoubleValue("latitude"), 1e-6);
            assertEquals(23.2, readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody").getDoubleValue("latitude"), 1e-6);
        }
    }

    @Test
    void monitorRequestsAnswered() throws Exception {
        // Start and end in epoch seconds, covering the last 600 s.
        byte[] period = ByteBuffer.allocate(16).putLong(System.currentTimeMillis() / 1000 - 600).putLong(System.currentTimeMillis() / 1000).array();
        try (Socket platform = login(7011, CENTER, false, 1011, "pwd2011")) {
            // Each row: request sub-type, expected reply sub-type, expected result byte.
            int[][] cases = {{0x1207, 0x9207, 255}, {0x1208, 0x9208, 0}, {0x1209, 0x9209, 255}};
            for (int[] c : cases) {
                send(platform, 0x1200, CENTER, false, vehicle("京A80901", c[0], c[0] == 0x1208 ? new byte[0] : period));
                ByteBuffer ack = read(platform);
                assertEquals(c[1], ack.getShort(22 + 22) & 0xFFFF);
                // Masked to read the result unsigned, so 255 compares correctly.
                assertEquals(c[2], ack.get(22 + 28) & 0xFF);
            }
            send(platform, 0x1200, CENTER, false, vehicle("京C00000", 0x1207, period));
            // An unbound plate gets result 1.
            assertEquals(1, read(platform).get(22 + 28));
        }
    }

    private static Socket connect(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        return socket;
    }

    private static Socket login(int port, int center, boolean v2019, int userId, String password) throws Exception {
        Socket socket = connect(port);
        send(socket, 0x1001, center, v2019, loginBody(userId, password, v2019));
        ByteBuffer rsp = read(socket);
        assertEquals(0x1002, msgId(rsp));
        // Result is the first body byte: offset 30 on the 2019 head, 22 otherwise.
        assertEquals(0, rsp.get(v2019 ? 30 : 22));
        return socket;
    }

    private static byte[] loginBody(int userId, String password, boolean v2019) {
        // Layout: user id (4), password cut or zero-padded to 8, 2019 center id (4), IP (32), port
        // (2): 46 or 50 bytes.
        ByteBuffer body = ByteBuffer.allocate(v2019 ? 50 : 46).putInt(userId).put(Arrays.copyOf(password.getBytes(GBK), 8));
        if (v2019) {
            body.putInt(CENTER_2019);
        }
        return body.put(Arrays.copyOf("127.0.0.1".getBytes(GBK), 32)).putShort((short) 7100).array();
    }

    private static byte[] vehicle(String plate, int dataType, byte[] data) {
        // 28 fixed bytes: plate padded to 21, colour 2, sub-type (2), data length (4), then data.
        return ByteBuffer.allocate(28 + data.length).put(Arrays.copyOf(plate.getBytes(GBK), 21)).put((byte) 2).putShort((short) dataType)
                .putInt(data.length).put(data).array();
    }

    private static byte[] register(boolean v2019) {
        // Field widths sum to 61 or 110 bytes; each field is "1234567" zero-padded or cut to its
        // width.
        int[] sizes = v2019 ? new int[] {11, 11, 30, 15, 30, 13} : new int[] {11, 11, 20, 7, 12};
        ByteBuffer body = ByteBuffer.allocate(Arrays.stream(sizes).sum());
        for (int size : sizes) {
            body.put(Arrays.copyOf("1234567".getBytes(GBK), size));
        }
        return body.array();
    }

    private static byte[] gps(double lon, double lat, int speed) {
        // Five seconds back, so the fix is not dated after the server's clock.
        LocalDateTime now = LocalDateTime.now().minusSeconds(5);
        // 36 bytes: encrypt flag, day, month, year (2), hour, minute, second, longitude and
        // latitude in millionths, two speeds, 1000, direction 90, altitude 50, status 3, alarm 0.
        return ByteBuffer.allocate(36).put((byte) 0).put((byte) now.getDayOfMonth()).put((byte) now.getMonthValue()).putShort((short) now.getYear())
                .put((byte) now.getHour()).put((byte) now.getMinute()).put((byte) now.getSecond()).putInt((int) Math.round(lon * 1e6))
                .putInt((int) Math.round(lat * 1e6)).putShort((short) speed).putShort((short) speed).putInt(1000).putShort((short) 90)
                .putShort((short) 50).putInt(3).putInt(0).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Arrays.stream(parts).forEach(part -> out.write(part, 0, part.length));
        return out.toByteArray();
    }

    private static void send(Socket socket, int msgId, int center, boolean v2019, byte[] body) throws Exception {
        socket.getOutputStream().write(frame(msgId, center, v2019, body, false));
    }

    private static byte[] frame(int msgId, int center, boolean v2019, byte[] body, boolean badCrc) {
        // Head, body and 2-byte CRC; the length field adds 2 for the start and end markers, so an
        // empty 2011 link test gives 24 bytes and length 26.
        ByteBuffer data = ByteBuffer.allocate((v2019 ? 30 : 22) + body.length + 2);
        // Head: length, serial 7, id, center, version 1.0.0, encryption flag 0, key 0; 2019
        // appends the current time.
        data.putInt(data.capacity() + 2).putInt(7).putShort((short) msgId).putInt(center).put(new byte[] {1, 0, 0}).put((byte) 0).putInt(0);
        if (v2019) {
            data.putLong(System.currentTimeMillis() / 1000);
        }
        data.put(body);
        // CRC covers head and body, everything written so far.
        int crc = crc(data.array(), data.position());
        data.putShort((short) (badCrc ? crc ^ 1 : crc));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x5B);
        for (byte b : data.array()) {
            // 5B becomes 5A 01, 5A becomes 5A 02, 5D becomes 5E 01 and 5E becomes 5E 02; only the
            // markers stay raw.
            if (b == 0x5B || b == 0x5A || b == 0x5D || b == 0x5E) {
                out.write(b == 0x5B || b == 0x5A ? 0x5A : 0x5E);
                out.write(b == 0x5B || b == 0x5D ? 1 : 2);
            } else {
                out.write(b);
            }
        }
        out.write(0x5D);
        return out.toByteArray();
    }

    /** Reads the next frame; returns head + body, unescaped, after checking its CRC. */
    private static ByteBuffer read(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        // Bytes before the start marker are skipped; end of stream throws EOFException, which
        // loginLinkTestAndFaults expects after a refusal.
        while ((b = in.read()) != 0x5B) {
            if (b < 0) {
                throw new EOFException();
            }
        }
        while ((b = in.read()) != 0x5D) {
            if (b == 0x5A || b == 0x5E) {
                int next = in.read();
                b = b == 0x5A ? (next == 1 ? 0x5B : 0x5A) : (next == 1 ? 0x5D : 0x5E);
            }
            out.write(b);
        }
        byte[] data = out.toByteArray();
        // The unescaped data holds head, body and CRC; only the markers are missing, hence length
        // + 2.
        assertEquals(crc(data, data.length - 2), ByteBuffer.wrap(data, data.length - 2, 2).getShort() & 0xFFFF);
        assertEquals(data.length + 2, ByteBuffer.wrap(data).getInt());
        // The CRC is cut off; offsets count from the start of the head.
        return ByteBuffer.wrap(data, 0, data.length - 2);
    }

    private static int msgId(ByteBuffer frame) {
        // The id follows the 4-byte length and 4-byte serial.
        return frame.getShort(8) & 0xFFFF;
    }

    /**
     * CRC-16 with initial value 0xFFFF and polynomial 0x1021, most significant bit first; zero
     * length returns 0xFFFF.
     */
    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static void del(String key) {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.del(key);
        }
    }

    /** Waits until the key exists (present) or is gone, and returns its value. */
    private static String redisValue(String key, boolean present) throws Exception {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // Checks up to 50 times at 100 ms intervals; the value is returned even after a
            // timeout, null when the key is absent.
            for (int i = 0; i < 50 && jedis.exists(key) != present; i++) {
                Thread.sleep(100);
            }
            return jedis.get(key);
        }
    }
}
