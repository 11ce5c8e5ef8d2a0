/*
 * Acts as a terminal of the OLD_F3_2013 variant of JT/T 808 on TCP port 6998. It uses the server's
 * own head encoder and decoder through the inner Terminal class, and checks online state, web
 * output, Redis and the replies. position() assembles 0x0200 bodies with BCD time, and fixed() is
 * the positioned case. redisField() polls Redis db 5 until a hash field shows up or goes away.
 * Terminal.read() discards frames until the wanted message ID appears, so each test must read
 * replies in the order the server sends them.
 */
package com.zw.f3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zw.AmapStandIn;
import com.zw.DeviceBinding;
import com.zw.ProtocolTestBase;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.DeviceManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.Jedis;

class F3TerminalTest extends ProtocolTestBase {
    private static final JttProtocolTypeEnum F3 = JttProtocolTypeEnum.OLD_F3_2013;

    @Autowired
    private DeviceManager deviceManager;

    @Test
    void boundTerminalGoesOnlineReportsAndGetsItsStandbyMessage() throws Exception {
        String mobile = "13900000031";
        try (Socket web = webClient("f3-web-1"); Terminal t = new Terminal(mobile)) {
            DeviceBinding.bindAndSubscribe(web, mobile, "10", "f31");
            sendWeb(web, 3080, new JSONArray().fluentAdd("2_1_df31"));
            // Byte 4 of the 0x8001 general answer is its result, after the 2-byte answered serial
            // and the 2-byte answered ID; 0 means the position was accepted.
            assertEquals(0, t.request(0x0200, fixed()).getByte(4));
            assertNotNull(deviceManager.getOnlineDeviecByIdentAndType(mobile, "10"));
            JSONObject gps = readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody");
            // The bound id "f31" comes back as monitorId "mf31", the monitor id DeviceBinding
            // stored for it.
            assertEquals("mf31", gps.getString("monitorId"));
            assertEquals(39.908, gps.getDoubleValue("originalLatitude"), 1e-6);

            // web stores a standby text for the terminal: kept in Redis db 5 until the terminal answers it
            JSONObject head = new JSONObject().fluentPut("msgID", 0x8300).fluentPut("mobile", mobile).fluentPut("msgSN", 300);
            JSONObject body = new JSONObject().fluentPut("flag", 1).fluentPut("text", "standby");
            sendWeb(web, 15958275, new JSONObject().fluentPut("msgHead", head).fluentPut("msgBody", body));
            String key = "standby_message_f3_" + mobile;
            // The field name joins the decimal message ID and serial: 0x8300 is 33536, giving
            // "33536_300".
            assertNotNull(redisField(key, "33536_300", true));

            // While the stored text is pending, the position answer's result is expected to be
            // 0xff rather than 0, and the 0x8300 is read after it. It has to arrive later, or
            // read() would have skipped it while looking for the 0x8001.
            assertEquals((byte) 0xff, t.request(0x0200, fixed()).getByte(4));
            ByteBuf text = t.read(0x8300);
            assertEquals(300, (int) t.head.getMsgSN());
            // The returned slice holds the 1-byte flag, the text, then the check code and end
            // flag. Reading from index 1 for readableBytes - 3 bytes leaves only the GBK text: 10
            // bytes for "standby" yield 7.
            assertEquals("standby", text.toString(1, text.readableBytes() - 3, Charset.forName("GBK")));

            // This terminal general answer names serial 300, ID 0x8300 and result 0. That is the
            // acknowledgement the server is waiting for before it drops the stored text.
            t.send(0x0001, ByteBufUtil.getBytes(Unpooled.buffer().writeShort(300).writeShort(0x8300).writeByte(0)));
            assertEquals(0x8300, readWeb(web, 1).getJSONObject("data").getJSONObject("msgBody").getIntValue("answerIDACK"));
            // Passing false polls until the field is gone, and null confirms the text was removed;
            // the following position answer is back to 0.
            assertNull(redisField(key, "33536_300", false));
            assertEquals(0, t.request(0x0200, fixed()).getByte(4));
        }
    }

    @Test
    void unfixedPositionIsLocatedByItsCellAndStaleTimeAsksForATimedReport() throws Exception {
        AmapStandIn.start();
        String mobile = "13900000032";
        try (Socket web = webClient("f3-web-2"); Terminal t = new Terminal(mobile)) {
            DeviceBinding.bindAndSubscribe(web, mobile, "10", "f32");
            // extras: 0xE1 battery 80%, 0xE2 MCC 460 MNC 1 + cell LAC 4301 CI 20986 signal -60 (in the AMap stand-in table)
            ByteBuf extras = Unpooled.buffer().writeByte(0xE1).writeByte(1).writeByte(80)
                    .writeByte(0xE2).writeByte(10).writeShort(460).writeByte(1).writeShort(4301).writeInt(20986).writeByte(-60);
            // The report time is one hour old, which is expected to make the server send a 0x8201
            // position query before its general answer.
            Date stale = new Date(System.currentTimeMillis() - 3600_000);
            t.send(0x0200, position(0x01, 0, 0, stale, ByteBufUtil.getBytes(extras)));
            // 0x8201 is read first because read() discards frames that do not match; reading the
            // 0x8001 first would throw the query away.
            assertNotNull(t.read(0x8201));
            assertEquals(0, t.read(0x8001).getByte(4));
            JSONObject gps = readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody");
            assertEquals(39.9901, gps.getDoubleValue("latitude"), 1e-6);
            assertEquals(116.4810, gps.getDoubleValue("longitude"), 1e-6);
            assertEquals(80, gps.getIntValue("elecData"));
        }
    }

    @Test
    void unboundTerminalIsRefused() throws Exception {
        String mobile = "13900000033";
        try (Terminal t = new Terminal(mobile)) {
            // Shortening the timeout makes the expected missing answer fail quickly as a
            // SocketTimeoutException.
            t.socket.setSoTimeout(1500);
            t.send(0x0200, fixed());
            assertThrows(SocketTimeoutException.class, () -> t.read(0x8001));
            assertNull(deviceManager.getOnlineDeviecByIdentAndType(mobile, "10"));
        }
    }

    /**
     * Polls up to 25 times at 200 ms, about 5 s in all, until the presence of the field equals the
     * wanted state. It returns whatever is there at the end, so a timeout shows up in the caller's
     * assertion.
     */
    private static String redisField(String key, String field, boolean present) throws Exception {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.select(5);
            for (int i = 0; i < 25 && (jedis.hget(key, field) != null) != present; i++) {
                Thread.sleep(200);
            }
            return jedis.hget(key, field);
        }
    }

    private static byte[] fixed() {
        return position(0x03, 39908000, 116397000, new Date(), new byte[0]);
    }

    private static byte[] position(int status, int lat, int lon, Date time, byte[] extras) {
        // Body follows the 808 position layout: alarm, status, latitude and longitude in
        // millionths of a degree, altitude 50, speed and direction 90. Status 0x03 sets the ACC
        // and positioned bits, while 0x01 leaves the fix bit clear.
        ByteBuf body = Unpooled.buffer().writeInt(0).writeInt(status).writeInt(lat).writeInt(lon).writeShort(50).writeShort(0).writeShort(90);
        String bcd = new SimpleDateFormat("yyMMddHHmmss").format(time);
        // Each two-digit pair of the yyMMddHHmmss string is parsed as hex to form BCD, so "26" is
        // written as 0x26.
        for (int i = 0; i < 12; i += 2) {
            body.writeByte(Integer.parseInt(bcd.substring(i, i + 2), 16));
        }
        return ByteBufUtil.getBytes(body.writeBytes(extras));
    }

    /** An F3 terminal: frames built with the server's head encoder, replies read with its head decoder. */
    private static class Terminal implements AutoCloseable {
        private final Socket socket;
        private final String mobile;
        /**
         * The serial is pre-incremented on every send, so the first frame of a Terminal carries
         * serial 1.
         */
        private int sn;
        /**
         * Holds the head of the last frame that read() decoded, so that a test can check its
         * serial after the call.
         */
        private DeCodeHead head;

        Terminal(String mobile) throws Exception {
            this.socket = new Socket("127.0.0.1", 6998);
            socket.setSoTimeout(5000);
            this.mobile = mobile;
        }

        void send(int msgId, byte[] body) throws Exception {
            T808MsgHead h = new T808MsgHead();
            h.setMsgID(msgId);
            h.setMobile(mobile);
            h.setMsgSN(++sn);
            h.setProtocolType(F3);
            socket.getOutputStream().write(ByteBufUtil.getBytes(T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(h), Unpooled.wrappedBuffer(body))));
        }

        /**
         * Sends a frame and waits for the 0x8001 general answer, skipping any other frame the
         * server sends first.
         */
        ByteBuf request(int msgId, byte[] body) throws Exception {
            send(msgId, body);
            return read(0x8001);
        }

        /** reads frames until one has the id; returns its body followed by check code and end flag */
        ByteBuf read(int msgId) throws Exception {
            while (true) {
                ByteBuf buf = read808Frame(socket.getInputStream());
                // Decoding the head advances the buffer past it, so the slice that is returned
                // starts at the message body.
                head = new DeCodeHead(buf, F3);
                if (head.getMsgID() == msgId) {
                    return buf.slice();
                }
            }
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
