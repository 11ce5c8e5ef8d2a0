/*
 * Drives the JT/T 808 server end to end over TCP. Tests bind a phone number in monitor_binding
 * through JdbcTemplate, open a Terminal socket on port 6995 or 6994, then register and
 * authenticate it. They exchange frames and check the replies, along with what reaches the device
 * manager, the web client socket, Kafka and Redis. Terminal numbers its frames with one serial
 * counter per connection, builds heads with the server's T808Encoder and decodes each reply with
 * DeCodeHead, keeping the last decoded head for assertions. Data frames must follow online():
 * faults shows the server closing a terminal that skips it.
 */
package com.zw.t808;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zw.ProtocolTestBase;
import com.zw.common.config.SystemConfig;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.DeviceManager;
import com.zw.web.WebPlatformTest;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.Consumer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.Jedis;

// JT/T 808 terminals on the 2013/2019 (6995) and 2011 (6994) ports.
class T808TerminalTest extends ProtocolTestBase {
    private static final Charset GBK = Charset.forName("GBK");

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private SystemConfig systemConfig;

    /**
     * Inserts or replaces the binding row, so reruns do not clash on existing keys. Tests look up
     * Redis keys, web pushes and Kafka records by the ids derived here: device "dev-"+mobile and
     * monitor "mon-"+mobile. The plate is 京A plus the digits after the sixth, so 14480800001 gives
     * 京A00001.
     */
    private void bind(String mobile, JttProtocolTypeEnum type) {
        jdbc.update("REPLACE INTO monitor_binding (identification, device_type, device_id, simcard_number, monitor_id, monitor_name, monitor_type, plate_color)"
                + " VALUES (?, ?, ?, ?, ?, ?, 0, 2)", mobile, type.getType(), "dev-" + mobile, mobile, "mon-" + mobile, "京A" + mobile.substring(6));
    }

    @Test
    void sessionOn2013And2019() throws Exception {
        bind("14480800001", JttProtocolTypeEnum.BASE_2013);
        Consumer<String, String> instruct = kafkaConsumer("protocol-instruct");
        try (Terminal t = new Terminal(6995, "14480800001", JttProtocolTypeEnum.BASE_2013)) {
            t.online();
            assertNotNull(deviceManager.getOnlineDeviecByIdentAndType("14480800001", "1"));
            // A 0x8001 body holds the replied serial at offset 0, the replied id at 2 and the
            // result at 4, so offset 2 must name the heartbeat 0x0002.
            assertEquals(0x0002, t.request(0x0002, new byte[0]).getUnsignedShort(2));
            // The time query is answered with 0x8004, whose 6-byte time plus check code and end
            // flag gives 8 readable bytes.
            assertEquals(6 + 2, t.request(0x0004, new byte[0]).readableBytes());
            // After the logout is acknowledged the server closes the link, so the next read hits
            // end of stream.
            assertEquals(0x0003, t.request(0x0003, new byte[0]).getUnsignedShort(2));
            assertEquals(-1, t.in().read());
        }
        assertNull(deviceManager.getOnlineDeviecByIdentAndType("14480800001", "1"));
        // the register frame of a terminal not yet online is recorded with the head's mobile and type
        assertNotNull(kafkaValue(instruct, "\"msgId\":256,\"msgSn\":1,\"onlineNum\":\"14480800001\",\"protocol\":1", 10000));
        // The pause gives the server time to write a status; a session that only registered, sent
        // heartbeats and logged out must leave none.
        Thread.sleep(500);
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            assertNull(jedis.get("mon-14480800001-vehiclestatus"));
        }
        bind("14480800019", JttProtocolTypeEnum.BASE_2019);
        try (Terminal t = new Terminal(6995, "14480800019", JttProtocolTypeEnum.BASE_2019)) {
            t.online();
            // The head kept here is the one decoded from the authentication answer.
            assertEquals(JttProtocolTypeEnum.BASE_2019, t.head.getProtocolType());
            assertNotNull(deviceManager.getOnlineDeviecByIdentAndType("14480800019", "11"));
            // a lost package is asked for in the 2019 head
            t.write(t.frame(0x0900, new byte[] {1}, 3, 1));
            // Reading 0x8003 skips any 0x8001 answers that arrive first; the reissue request must
            // also carry the 2019 head.
            t.write(t.frame(0x0900, new byte[] {3}, 3, 3));
            t.read(0x8003);
            assertEquals(JttProtocolTypeEnum.BASE_2019, t.head.getProtocolType());
        }
    }

    @Test
    void positionAndTextCommand() throws Exception {
        String mobile = "14480800002";
        bind(mobile, JttProtocolTypeEnum.BASE_2013);
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.del("mon-" + mobile + "-vehiclestatus");
        }
        Consumer<String, String> storage = kafkaConsumer("protocol-storage");
        try (Socket web = webClient("t808-web-1"); Terminal t = new Terminal(6995, mobile, JttProtocolTypeEnum.BASE_2013)) {
            sendWeb(web, 3080, JSONArray.parseArray("[\"1_dev-" + mobile + "\"]"));
            t.online();
            assertEquals(0x0200, t.request(0x0200, position()).getUnsignedShort(2));
            // The push reaches this web socket because its 3080 list names "1_dev-"+mobile.
            JSONObject push = readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody");
            assertEquals("mon-" + mobile, push.getString("monitorId"));
            // The speed field 600 in position() is in tenths of km/h, giving 60.0.
            assertEquals(60.0, push.getDoubleValue("gpsSpeed"));
            assertNotNull(kafkaValue(storage, "mon-" + mobile, 10000));
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                String status = "";
                // Polls up to 50 times with a 100 ms sleep after each miss, about 5 s in all;
                // String.valueOf turns a missing key into "null", so contains needs no null check.
                for (int i = 0; i < 50 && !status.contains("\"vehicleStatus\":10"); i++, Thread.sleep(100)) {
                    status = String.valueOf(jedis.get("mon-" + mobile + "-vehiclestatus"));
                }
                assertTrue(status.contains("\"vehicleStatus\":10"), status);
            }
            // web text command 0x8300 reaches the terminal with the device's serial number
            JSONObject desc = new JSONObject();
            desc.put("msgID", 0x8300);
            desc.put("deviceId", "dev-" + mobile);
            // 33536 is 0x8300 written in decimal.
            sendWeb(web, desc, JSONObject.parseObject("{\"msgHead\":{\"msgID\":33536,\"mobile\":\"" + mobile + "\",\"deviceType\":\"1\"},"
                    + "\"msgBody\":{\"flag\":1,\"text\":\"前方拥堵\"}}"));
            // The body starts with the flag byte; after it is read, the text runs up to the check
            // code and end flag, which readableBytes() - 2 leaves out.
            ByteBuf text = t.read(0x8300);
            // The serial comes from the server, not from this terminal's counter.
            assertTrue(t.head.getMsgSN() > 0);
            assertEquals(1, text.readByte());
            assertEquals("前方拥堵", text.readCharSequence(text.readableBytes() - 2, GBK).toString());
        }
    }

    @Test
    void positionOfSubscribedVehicleGoesTo809Service() throws Exception {
        String mobile = "14480800008";
        bind(mobile, JttProtocolTypeEnum.BASE_2013);
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // The service collects the body of every post it gets in posts; it is stopped in finally
        // so it ends even when an assertion fails.
        HttpServer service = WebPlatformTest.t809Service(posts);
        try (Socket web = webClient("t808-web-809"); Terminal t = new Terminal(6995, mobile, JttProtocolTypeEnum.BASE_2013)) {
            // 3084 links the identification to the setting id tt-809, and 3083 reports that
            // platform's status; the first post must name tt-809 before the terminal goes online.
            sendWeb(web, 3084, JSONObject.parseObject("{\"msgBody\":{\"identification\":\"" + mobile + "\",\"settingIds\":[\"tt-809\"]}}"));
            sendWeb(web, 3083, JSONObject.parseObject("{\"msgBody\":{\"id\":\"tt-809\",\"serverStatus\":1,\"protocolType\":100}}"));
            assertTrue(posts.poll(10, TimeUnit.SECONDS).contains("tt-809"));
            t.online();
            t.request(0x0200, position());
            // poll returns null after 10 s, which makes the next assertion fail.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertTrue(post.contains(mobile) && post.contains("\"platId\":\"tt-809\""), post);
        } finally {
            service.stop(0);
        }
    }

    @Test
    void textCommandReachesYuTongTwin() throws Exception {
        String mobile = "14480800007";
        bind(mobile, JttProtocolTypeEnum.BASE_2013);
        // The twin is bound under the same number with a leading 9.
        bind("9" + mobile, JttProtocolTypeEnum.BASE_2013);
        // The flag lives on the shared SystemConfig bean, so finally sets it back to false for the
        // other tests.
        systemConfig.setYuTongEnable(true);
        try (Socket web = webClient("t808-web-3"); Terminal t = new Terminal(6995, mobile, JttProtocolTypeEnum.BASE_2013);
                Terminal twin = new Terminal(6995, "9" + mobile, JttProtocolTypeEnum.BASE_2013)) {
            t.online();
            twin.online();
            JSONObject desc = new JSONObject();
            desc.put("msgID", 0x8300);
            desc.put("deviceId", "dev-" + mobile);
            sendWeb(web, desc, JSONObject.parseObject("{\"msgHead\":{\"msgID\":33536,\"mobile\":\"" + mobile + "\",\"deviceType\":\"1\"},"
                    + "\"msgBody\":{\"flag\":1,\"text\":\"绕行\"}}"));
            // The command names only the main number, yet both terminals must receive 0x8300.
            ByteBuf main = t.read(0x8300);
            ByteBuf copy = twin.read(0x8300);
            assertEquals("9" + mobile, twin.head.getMobile());
            // Text starts after the flag byte at index 1; the 3 subtracted bytes are that flag,
            // the check code and the end flag.
            assertEquals("绕行", main.toString(1, main.readableBytes() - 3, GBK));
            assertEquals("绕行", copy.toString(1, copy.readableBytes() - 3, GBK));
        } finally {
            systemConfig.setYuTongEnable(false);
        }
    }

    @Test
    void generalAndSplitMessages() throws Exception {
        String mobile = "14480800003";
        bind(mobile, JttProtocolTypeEnum.BASE_2013);
        try (Socket web = webClient("t808-web-2"); Terminal t = new Terminal(6995, mobile, JttProtocolTypeEnum.BASE_2013)) {
            // 769 is 0x0301 and 2304 is 0x0900, so this web socket gets pushes for both ids from
            // this device.
            sendWeb(web, 3080, JSONArray.parseArray("[\"2_769_dev-" + mobile + "\",\"2_2304_dev-" + mobile + "\"]"));
            t.online();
            assertEquals(0x0301, t.request(0x0301, new byte[] {7}).getUnsignedShort(2));
            assertEquals("mon-" + mobile, readWeb(web, 769).getJSONObject("desc").getString("monitorId"));
            // passthrough 0x0900 in 3 packages: 1 and 3 arrive, 2 is asked for with 0x8003
            int first = t.sn + 1;
            t.write(t.frame(0x0900, new byte[] {1, 2}, 3, 1));
            t.write(t.frame(0x0900, new byte[] {5, 6}, 3, 3));
            // 0x8003 body: serial of the first package, count of missing packages, then their
            // numbers; here first, 1 and 2.
            ByteBuf reissue = t.read(0x8003);
            assertEquals(first, reissue.readUnsignedShort());
            assertEquals(1, reissue.readByte());
            assertEquals(2, reissue.readUnsignedShort());
            // Package 2 completes the set; the server answers it with 0x8001 for 0x0900 and pushes
            // the three bodies joined in package order.
            t.write(t.frame(0x0900, new byte[] {3, 4}, 3, 2));
            assertEquals(0x0900, t.read(0x8001).getUnsignedShort(2));
            byte[] joined = readWeb(web, 2304).getJSONObject("data").getBytes("msgBody");
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, joined);
            // a head flagged as split that ends at its serial is dropped; the link stays
            byte[] cut = t.frame(0x0002, new byte[0], 0, 0);
            cut[3] = 0x20;
            cut[cut.length - 2] ^= 0x20;
            t.write(cut);
            t.send(0x0002, new byte[0]);
            // Answers are read until one names 0x0002. Others are skipped, and the 5 s socket
            // timeout ends the loop with an exception if none comes.
            while (t.read(0x8001).getUnsignedShort(2) != 0x0002) {
            }
        }
    }

    @Test
    void terminalOn2011Port() throws Exception {
        String mobile = "14480800011";
        bind(mobile, JttProtocolTypeEnum.BASE_2011);
        try (Terminal t = new Terminal(6994, mobile, JttProtocolTypeEnum.BASE_2011)) {
            t.online();
            assertNotNull(deviceManager.getOnlineDeviecByIdentAndType(mobile, "0"));
            assertEquals(0x0200, t.request(0x0200, position()).getUnsignedShort(2));
        }
        // a closed channel takes the device offline
        for (int i = 0; i < 50 && deviceManager.getOnlineDeviecByIdentAndType(mobile, "0") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(deviceManager.getOnlineDeviecByIdentAndType(mobile, "0"));
    }

    @Test
    void faults() throws Exception {
        // bad check code: the frame is dropped, the next good one is answered
        bind("14480800004", JttProtocolTypeEnum.BASE_2013);
        try (Terminal t = new Terminal(6995, "14480800004", JttProtocolTypeEnum.BASE_2013)) {
            t.online();
            byte[] bad = t.frame(0x0002, new byte[0], 0, 0);
            // The check code is computed before the flip, which turns id 0x0002 into 0x000A, so
            // the sum no longer matches.
            bad[2] ^= 0x08;
            t.write(bad);
            ByteBuf ack = t.request(0x0002, new byte[0]);
            // The answer carries the serial of the good heartbeat (sn), not sn - 1 used by the
            // dropped frame.
            assertEquals(t.sn, ack.readUnsignedShort());
        }
        // unbound device: register answered 4, authentication refused and closed
        try (Terminal t = new Terminal(6995, "14480800005", JttProtocolTypeEnum.BASE_2013)) {
            // The register result sits at body offset 2 after the replied serial.
            assertEquals(4, t.request(0x0100, register(20)).getByte(2));
            // The number is offered as an authentication code; the answer's result at offset 4 is
            // 1.
            assertEquals(1, t.request(0x0102, "14480800005".getBytes(GBK)).getByte(4));
            assertEquals(-1, t.in().read());
        }
        // data before authentication: closed without answer
        bind("14480800006", JttProtocolTypeEnum.BASE_2013);
        try (Terminal t = new Terminal(6995, "14480800006", JttProtocolTypeEnum.BASE_2013)) {
            t.send(0x0200, position());
            assertEquals(-1, t.in().read());
            assertNull(deviceManager.getOnlineDeviecByIdentAndType("14480800006", "1"));
        }
        // wrong auth code: answered 1 and closed
        try (Terminal t = new Terminal(6995, "14480800006", JttProtocolTypeEnum.BASE_2013)) {
            // This number is bound, so register succeeds, and only the authentication code is
            // wrong.
            assertEquals(0, t.request(0x0100, register(20)).getByte(2));
            assertEquals(1, t.request(0x0102, "wrong".getBytes(GBK)).getByte(4));
            assertEquals(-1, t.in().read());
        }
    }

    /**
     * Body: province 11, city 100, zero-filled manufacturer, model and terminal-id fields of 5,
     * modelLength and 7 bytes, plate colour 2, then the 8 GBK bytes of 京A00001; for 20 that is 45
     * bytes.
     */
    private static byte[] register(int modelLength) {
        ByteBuf body = Unpooled.buffer().writeShort(11).writeShort(100).writeZero(5 + modelLength + 7).writeByte(2);
        body.writeCharSequence("京A00001", GBK);
        return ByteBufUtil.getBytes(body);
    }

    private static byte[] position() {
        // Alarm 0, status 0x03, latitude 39908000 and longitude 116397000 in millionths of a
        // degree, altitude 50, speed 600, direction 90.
        ByteBuf body = Unpooled.buffer().writeInt(0).writeInt(0x03).writeInt(39908000).writeInt(116397000).writeShort(50).writeShort(600).writeShort(90);
        String time = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        // The time is written as BCD: each two-digit pair is parsed as hex, so "25" becomes byte
        // 0x25.
        for (int i = 0; i < 12; i += 2) {
            body.writeByte(Integer.parseInt(time.substring(i, i + 2), 16));
        }
        // One extra item: id 0x01, length 4, value 12345.
        body.writeByte(0x01).writeByte(4).writeInt(12345);
        return ByteBufUtil.getBytes(body);
    }

    // A terminal: frames built with the server's head encoder, replies read with its head decoder.
    private static class Terminal implements AutoCloseable {
        private final Socket socket;
        private final String mobile;
        private final JttProtocolTypeEnum type;
        /**
         * Last serial used; frame() pre-increments it, so a new terminal's first frame has serial
         * 1.
         */
        private int sn;
        /**
         * Head of the last frame read() decoded, inspected by tests after a read.
         */
        private DeCodeHead head;

        Terminal(int port, String mobile, JttProtocolTypeEnum type) throws Exception {
            this.socket = new Socket("127.0.0.1", port);
            // Every blocking read fails after 5 s instead of hanging the test.
            socket.setSoTimeout(5000);
            this.mobile = mobile;
            this.type = type;
        }

        // register (0x8100 result 0 with the auth code) and authenticate (0x8001 result 0)
        void online() throws Exception {
            // The model field is 30 bytes in 2019 heads, 8 in 2011 and 20 otherwise.
            int modelLength = type.getVersion() == 2019 ? 30 : type.getVersion() == 2011 ? 8 : 20;
            // The 2019 body zero-fills manufacturer (11), model (30) and terminal id (30), then
            // colour 2 and plate 京A00019.
            byte[] register = type.getVersion() == 2019 ? ByteBufUtil.getBytes(Unpooled.buffer().writeShort(11).writeShort(100)
                    .writeZero(11 + 30 + 30).writeByte(2).writeBytes("京A00019".getBytes(GBK))) : register(modelLength);
            ByteBuf ack = request(0x0100, register);
            assertEquals(0, ack.getByte(2));
            // 0x8100 body: replied serial (2 bytes), result (1), then the auth code; the slice
            // also holds check code and end flag, so the code is readableBytes() - 5 bytes from
            // index 3, e.g. 13 readable bytes give an 8-byte code.
            byte[] code = new byte[ack.readableBytes() - 5];
            ack.getBytes(3, code);
            ByteBuf auth = Unpooled.buffer();
            if (type.getVersion() == 2019) {
                // The 2019 form prefixes the code with its length and appends zeroed IMEI (15) and
                // software version (20) fields.
                auth.writeByte(code.length).writeBytes(code).writeZero(15 + 20);
            } else {
                auth.writeBytes(code);
            }
            ByteBuf authAck = request(0x0102, ByteBufUtil.getBytes(auth));
            assertEquals(0x0102, authAck.getUnsignedShort(2));
            assertEquals(0, authAck.getByte(4));
        }

        byte[] frame(int msgId, byte[] body, int sum, int no) {
            T808MsgHead h = new T808MsgHead();
            h.setMsgID(msgId);
            h.setMobile(mobile);
            h.setMsgSN(++sn);
            h.setProtocolType(type);
            h.setPackageSum(sum);
            h.setPackageNO(no);
            // Frames come from the server's own encoder, so split fields appear only when sum and
            // no are set.
            return ByteBufUtil.getBytes(T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(h), Unpooled.wrappedBuffer(body)));
        }

        void write(byte[] frame) throws Exception {
            socket.getOutputStream().write(frame);
        }

        void send(int msgId, byte[] body) throws Exception {
            write(frame(msgId, body, 0, 0));
        }

        // sends and reads the answer: 0x8001 for most ids, 0x8100 / 0x8004 for register / time
        ByteBuf request(int msgId, byte[] body) throws Exception {
            send(msgId, body);
            // Register is answered by 0x8100 and time query by 0x8004; other ids wait for 0x8001.
            return read(msgId == 0x0100 ? 0x8100 : msgId == 0x0004 ? 0x8004 : 0x8001);
        }

        // reads frames until one has the id; returns its body followed by check code and end flag
        ByteBuf read(int msgId) throws Exception {
            while (true) {
                ByteBuf buf = read808Frame(in());
                // Decoding the head leaves buf at the body, so the slice starts there; each frame
                // must be addressed to this terminal's number.
                head = new DeCodeHead(buf, type);
                assertEquals(mobile, head.getMobile());
                if (head.getMsgID() == msgId) {
                    return buf.slice();
                }
            }
        }

        InputStream in() throws Exception {
            return socket.getInputStream();
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
