package com.zw.t808;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.DeviceBinding;
import com.zw.ProtocolTestBase;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.task.SystemScheduledService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.apache.kafka.clients.consumer.Consumer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** 808 peer platforms on the recv port (6996) and third-party forwarding. */
class T808PeerPlatformTest extends ProtocolTestBase {
    private static final Charset GBK = Charset.forName("GBK");

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private SystemScheduledService scheduledService;

    private void bind(String mobile) {
        // REPLACE lets reruns overwrite the row for the same identification. The name uses the
        // last four digits of the 11-digit number: "14490900001" gives "0001".
        jdbc.update("REPLACE INTO monitor_binding (identification, device_type, device_id, simcard_number, monitor_id, monitor_name, monitor_type, plate_color)"
                + " VALUES (?, '5', ?, ?, ?, ?, 0, 2)", mobile, "d" + mobile, mobile, "m" + mobile, "京P" + mobile.substring(7));
    }

    private static void allow(Socket web, int msgId) throws Exception {
        sendWeb(web, msgId, JSONObject.parseObject("{'ip':'127.0.0.1','status':1}"));
        // The pause gives the server time to apply the allow-list change before the next link is
        // opened.
        Thread.sleep(300);
    }

    @Test
    void allowListAndBoundAndUnboundDevices() throws Exception {
        String bound = "14490900001";
        String unbound = "14490900002";
        String second = "14490900005";
        bind(bound);
        bind(second);
        try (Socket web = webClient("peer-web-1")) {
            allow(web, 8362);
            try (Socket refused = peer("127.0.0.2")) {
                assertEquals(-1, refused.getInputStream().read());
            }
            try (Socket peer = peer("127.0.0.1")) {
                // Byte 2 of the 0x8100 register answer is its result, after the 2-byte answered
                // serial.
                assertEquals(0, request(peer, bound, 0x0100, register()).getByte(2));
                assertNotNull(deviceManager.getOnlineDeviecByIdentAndType(bound, "5"));
                // each bound device on the one link authenticates
                assertEquals(0, request(peer, second, 0x0100, register()).getByte(2));
                for (String mobile : new String[] {bound, second}) {
                    // The authentication body is simply the mobile's bytes, and byte 4 of the
                    // general answer is its result.
                    assertEquals(0, request(peer, mobile, 0x0102, mobile.getBytes()).getByte(4));
                }
                ByteBuf ack = request(peer, bound, 0x0200, position());
                // Bytes 2-3 of the general answer hold the answered message ID, expected to be the
                // 0x0200 just sent.
                assertEquals(0x0200, ack.getUnsignedShort(2));
                assertEquals(0, ack.getByte(4));
                assertNotNull(DeviceBinding.redisStatus(bound));
                // unbound: register answered 4; once recorded as unbound, data answered 1 and the link closed
                assertEquals(4, request(peer, unbound, 0x0100, register()).getByte(2));
                assertNull(deviceManager.getOnlineDeviecByIdentAndType(unbound, "5"));
                // Polls up to 5 s until the register manager has recorded the device as
                // unregistered, since that record is what changes the next answer.
                for (int i = 0; i < 50 && !registerManager.isUnregisterd(unbound, "5"); i++) {
                    Thread.sleep(100);
                }
                // Once recorded, the device's data gets result 1, and the whole link is then
                // closed, which also drops the bound devices sharing it.
                assertEquals(1, request(peer, unbound, 0x0200, position()).getByte(4));
                assertEquals(-1, peer.getInputStream().read());
            }
            // 8379 revokes the IP: its open links are closed and new ones refused
            try (Socket peer = peer("127.0.0.1")) {
                assertEquals(0, request(peer, bound, 0x0100, register()).getByte(2));
                allow(web, 8379);
                assertEquals(-1, peer.getInputStream().read());
            }
            try (Socket peer = peer("127.0.0.1")) {
                assertEquals(-1, peer.getInputStream().read());
            }
        }
    }

    @Test
    void idleForwardedDeviceGoesOffline() throws Exception {
        String mobile = "14490900003";
        bind(mobile);
        // Reads the static cache by reflection, so the test can shorten its expire-after-access
        // time rather than wait for the real expiry.
        Field field = DeviceManager.class.getDeclaredField("FORWARD_ONLINE_CACHE");
        field.setAccessible(true);
        LoadingCache<?, ?> cache = (LoadingCache<?, ?>) field.get(null);
        try (Socket web = webClient("peer-web-2")) {
            allow(web, 8362);
        }
        try (Socket peer = peer("127.0.0.1")) {
            assertEquals(0, request(peer, mobile, 0x0100, register()).getByte(2));
            // A cleanup run right after registration must leave the fresh device online.
            scheduledService.clearupForwardOnLinMap();
            assertNotNull(deviceManager.getOnlineDeviecByIdentAndType(mobile, "5"));
            // With a 500 ms expiry and a 1 s sleep, the entry has gone idle, and the next cleanup
            // run lets the cache evict it.
            cache.policy().expireAfterAccess().get().setExpiresAfter(Duration.ofMillis(500));
            Thread.sleep(1000);
            scheduledService.clearupForwardOnLinMap();
            // the removal listener runs on Caffeine's executor
            for (int i = 0; i < 50 && deviceManager.getOnlineDeviecByIdentAndType(mobile, "5") != null; i++) {
                Thread.sleep(100);
            }
            assertNull(deviceManager.getOnlineDeviecByIdentAndType(mobile, "5"));
        } finally {
            // Restores a 10-minute expiry whether or not the test passed, so that later tests are
            // not run with the 500 ms setting.
            cache.policy().expireAfterAccess().get().setExpiresAfter(Duration.ofMinutes(10));
        }
    }

    @Test
    void forwardsToSubscribedPlatformsButNotToTheSource() throws Exception {
        String mobile = "14490900004";
        bind(mobile);
        Consumer<String, String> t808 = kafkaConsumer("protocol-t808");
        try (Socket web = webClient("peer-web-3")) {
            allow(web, 8362);
            for (String[] p : new String[][] {{"tp-other", "127.0.0.9"}, {"tp-source", "127.0.0.1"}}) {
                sendWeb(web, 3076, JSONObject.parseObject("{'id':'" + p[0] + "','platformIp':'" + p[1] + "','msgBody':{'identification':'" + mobile + "','settingIds':[]}}"));
                sendWeb(web, 3077, JSONObject.parseObject("{'platId':'" + p[0] + "','identifications':['" + mobile + "']}"));
            }
            Thread.sleep(300);
            try (Socket peer = peer("127.0.0.1")) {
                request(peer, mobile, 0x0100, register());
                // The register is expected on the Kafka topic for tp-other, carrying the bound
                // monitorId.
                JSONObject message = JSONObject.parseObject(kafkaValue(t808, "tp-other", 10000));
                assertEquals("m" + mobile, message.getJSONObject("desc").getString("monitorId"));
                // The raw frame is kept in "original"; byte 0 is the 0x7E flag, so the message ID
                // is read from offset 1.
                assertEquals(0x0100, Unpooled.wrappedBuffer(message.getJSONObject("data").getBytes("original")).getUnsignedShort(1));
                // Nothing is sent back to the platform whose IP matches the link the frame came in
                // on.
                assertNull(kafkaValue(t808, "tp-source", 1500));
                // 3333 unsubscribes and 3332 removes the platform: nothing more is forwarded
                sendWeb(web, 3333, JSONObject.parseObject("{'platId':'tp-other','identifications':['" + mobile + "']}"));
                sendWeb(web, 3332, "tp-source");
                Thread.sleep(300);
                request(peer, mobile, 0x0200, position());
                // After the unsubscribe and the removal, no record whose uuid starts with "tp-"
                // may appear within 1.5 s.
                assertNull(kafkaValue(t808, "\"uuid\":\"tp-", 1500));
            }
        }
    }

    private static byte[] register() {
        // Province 11 and city 100, then 32 zero bytes for the maker, model and terminal ID fields
        // of the 2013 layout, plate color 2 and the GBK plate.
        return ByteBufUtil.getBytes(Unpooled.buffer().writeShort(11).writeShort(100).writeZero(32).writeByte(2).writeBytes("京P00001".getBytes(GBK)));
    }

    private static byte[] position() {
        ByteBuf body = Unpooled.buffer().writeInt(0).writeInt(3).writeInt(39908000).writeInt(116397000).writeShort(50).writeShort(600).writeShort(90);
        // decodeHexDump turns the yyMMddHHmmss digits into six BCD bytes, so "261217083000"
        // becomes 0x26 0x12 0x17 0x08 0x30 0x00.
        return ByteBufUtil.getBytes(body.writeBytes(ByteBufUtil.decodeHexDump(new SimpleDateFormat("yyMMddHHmmss").format(new Date()))));
    }

    /** a peer platform linked from the given loopback address */
    private static Socket peer(String localIp) throws Exception {
        Socket socket = new Socket();
        // Binding the local side before connecting decides the source IP the server checks against
        // its allow list.
        socket.bind(new InetSocketAddress(localIp, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", JttProtocolTypeEnum.RECV_2013.getPort()));
        socket.setSoTimeout(5000);
        return socket;
    }

    /** sends a device's frame and returns the answer (0x8100 to a register, else 0x8001) from its body on */
    private static ByteBuf request(Socket peer, String mobile, int msgId, byte[] body) throws Exception {
        T808MsgHead h = new T808MsgHead();
        h.setMsgID(msgId);
        h.setMobile(mobile);
        // The serial is set to the message ID, so every frame of one type carries the same serial.
        h.setMsgSN(msgId);
        h.setProtocolType(JttProtocolTypeEnum.RECV_2013);
        peer.getOutputStream().write(ByteBufUtil.getBytes(T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(h), Unpooled.wrappedBuffer(body))));
        while (true) {
            ByteBuf buf = read808Frame(peer.getInputStream());
            DeCodeHead head = new DeCodeHead(buf, JttProtocolTypeEnum.RECV_2013);
            // Frames for other devices or other replies on the shared link are skipped; a register
            // expects 0x8100 and every other message expects 0x8001.
            if (head.getMsgID() == (msgId == 0x0100 ? 0x8100 : 0x8001) && mobile.equals(head.getMobile())) {
                return buf.slice();
            }
        }
    }
}
