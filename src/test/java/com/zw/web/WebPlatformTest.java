/*
 * Exercises the web platform channel. The test acts as web clients on the web port through
 * ProtocolTestBase's webClient, sendWeb and readWeb, sending numbered commands. It checks the
 * effect in WebClientManager, RegisterManager, DeviceManager, T809Manager, MariaDB, Redis, Kafka
 * or on a terminal socket. Frames the server sends are a 4-byte length followed by UTF-8 JSON
 * whose desc.msgID names the message, as nextMsgId reads them. Commands forwarded to the 809
 * service are caught by a local HTTP server, and await polls for effects that appear after a send
 * returns. t809Service, await and frame808 are public static so other test classes reuse them.
 */
package com.zw.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zw.DeviceBinding;
import com.zw.ProtocolTestBase;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.common.utils.MsgUtil;
import com.zw.component.RedisCacheUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebClientManager;
import com.zw.protocol.t809.T809Manager;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.Jedis;

/** The web platform channel driven by web clients on the web port. */
public class WebPlatformTest extends ProtocolTestBase {
    @Autowired
    private WebClientManager webClientManager;
    @Autowired
    private RegisterManager registerManager;
    @Autowired
    private DeviceManager deviceManager;
    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private RedisCacheUtil redisCacheUtil;
    @Autowired
    private MsgUtil msgUtil;
    @Autowired
    private JdbcTemplate jdbc;

    /** The 809 forwarding service stand-in on fegin.t809Url's port: every posted body goes to the queue. */
    public static HttpServer t809Service(BlockingQueue<String> bodies) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 7050), 0);
        server.createContext("/", exchange -> {
            // Every path and method lands here. The body is decoded as UTF-8 and queued for the
            // test to poll.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 tells HttpServer there is no response body, so the 200 is sent with
            // nothing after it.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Checks up to 50 times with 100 ms between, about 5 seconds. It then asserts the condition
     * once more, so one that is still false fails the test.
     */
    public static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int nextMsgId(Socket socket) throws Exception {
        // Reads one whole frame. readInt takes the 4-byte big-endian length, readFully blocks
        // until that many bytes arrive, and the UTF-8 JSON's desc.msgID is returned.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return JSONObject.parseObject(new String(bytes, StandardCharsets.UTF_8)).getJSONObject("desc").getIntValue("msgID");
    }

    /**
     * Builds the desc object for 809 commands: the command id plus the platform id it applies to.
     */
    private static JSONObject desc(int msgId, String platId) {
        JSONObject desc = new JSONObject();
        desc.put("msgID", msgId);
        desc.put("t809PlatId", platId);
        return desc;
    }

    @Test
    void clientSessionAndSubscriptions() throws Exception {
        try (Socket a = webClient("wp-a"); Socket b = webClient("wp-b")) {
            // The manager keys sessions by the remote address as the server sees it, "/ip:port",
            // where the port is this socket's local port.
            String addressA = "/127.0.0.1:" + a.getLocalPort();
            // Command 3080 subscribes the client to each listed key.
            sendWeb(a, 3080, new JSONArray().fluentAdd("2_3337_wp-d1").fluentAdd("1_wp-d1"));
            await(() -> WebClientManager.checkSubscription("2_3337_wp-d1"));
            assertEquals("wp-a", WebClientManager.getClientIdByAddress(addressA));

            MonitorInfo monitor = new MonitorInfo();
            monitor.setDeviceId("wp-d1");
            // The status message goes only to clients subscribed for wp-d1, while the T809 status
            // message is broadcast to every client.
            webClientManager.sendStatusMsgToWeb(msgUtil.getMsg(3337, monitor), "wp-d1");
            webClientManager.sendMsgToAll(msgUtil.getMsg(MsgUtil.T809_STATUS_MSG_ID, null));
            assertEquals("wp-d1", readWeb(a, 3337).getJSONObject("desc").getString("deviceId"));
            readWeb(a, MsgUtil.T809_STATUS_MSG_ID);
            // b never subscribed, so it reads frames up to the broadcast, which bounds the loop,
            // and none of them may be the 3337 status.
            for (int id = nextMsgId(b); id != MsgUtil.T809_STATUS_MSG_ID; id = nextMsgId(b)) {
                assertNotEquals(3337, id);
            }

            // 3336 removes only the listed key, so the other subscription of client a stays.
            sendWeb(a, 3336, new JSONArray().fluentAdd("2_3337_wp-d1"));
            await(() -> !WebClientManager.checkSubscription("2_3337_wp-d1"));
            assertTrue(WebClientManager.checkSubscription("1_wp-d1"));
            // Closing the socket makes the server drop the session and, with it, the remaining
            // subscription.
            a.close();
            await(() -> WebClientManager.getClientIdByAddress(addressA) == null);
            assertFalse(WebClientManager.checkSubscription("1_wp-d1"));
        }
    }

    @Test
    void bindingsRebindingUnbindingAndReload() throws Exception {
        // Ids from nanoTime avoid collisions with rows and Redis keys left by earlier runs. The
        // card has at most 7 digits.
        String id = "wp" + System.nanoTime() % 100000;
        String card = String.valueOf(System.nanoTime() % 10000000);
        try (Socket web = webClient("wp-bind")) {
            // an unbound terminal is refused and recorded as unregistered; 4094 forgets that
            try (Socket bd = bdTerminal(card)) {
                // read() returning -1 means the server closed the connection of the unbound
                // terminal.
                assertEquals(-1, bd.getInputStream().read());
            }
            await(() -> registerManager.isUnregisterd(card, "3"));
            sendWeb(web, 4094, null);
            await(() -> !registerManager.isUnregisterd(card, "3"));

            // 3327 binds: the terminal goes online; a rebinding, here without plate colour, renames the online device
            DeviceBinding.bindAndSubscribe(web, card, "3", id);
            sendWeb(web, 3080, new JSONArray().fluentAdd("2_3337_d" + id));
            try (Socket bd = bdTerminal(card)) {
                await(() -> deviceManager.getDeviceById("d" + id) != null);
                // Old and new identification are the same card, so only the monitor information
                // changes. The name becomes "new"+id.
                JSONObject bind = JSONObject.parseObject("{\"identification\":\"" + card + "\",\"deviceType\":\"3\",\"oldIdentification\":\""
                        + card + "\",\"oldDeviceType\":\"3\",\"monitorInfo\":{\"monitorId\":\"m" + id + "\",\"monitorName\":\"new" + id
                        + "\",\"deviceId\":\"d" + id + "\",\"deviceType\":\"3\"}}");
                sendWeb(web, 3327, bind);
                await(() -> ("new" + id).equals(deviceManager.getDeviceById("d" + id).getMonitorName()));

                // 3337 takes it offline, closes its channel and tells the 2_3337_ subscriber
                sendWeb(web, 3337, "d" + id);
                // The server closes the terminal's channel, so its read sees end of stream.
                assertEquals(-1, bd.getInputStream().read());
                // The earlier "2_3337_d"+id subscription delivers the offline status to this web
                // client.
                assertEquals("d" + id, readWeb(web, 3337).getJSONObject("desc").getString("deviceId"));
                assertNull(deviceManager.getDeviceById("d" + id));
            }

            // 3583 unbinds: the terminal is refused again
            sendWeb(web, 3583, JSONObject.parseObject("{\"identification\":\"" + card + "\",\"deviceType\":\"3\"}"));
            // Once unbound, the card has no registered monitor, so the next terminal connection is
            // refused.
            await(() -> registerManager.getRegisteredMonitor(card, "3") == null);
            try (Socket bd = bdTerminal(card)) {
                assertEquals(-1, bd.getInputStream().read());
            }

            // 52479 clears the unregistered mark of the listed devices
            await(() -> registerManager.isUnregisterd(card, "3"));
            sendWeb(web, 52479, JSONArray.parseArray("[{\"identification\":\"" + card + "\",\"deviceType\":\"3\"}]"));
            await(() -> !registerManager.isUnregisterd(card, "3"));

            // 4095 reloads the bindings from MariaDB over what 3327 put
            jdbc.update("REPLACE INTO monitor_binding (identification, device_type, device_id, monitor_id, monitor_name) VALUES (?, '3', ?, ?, 'db')",
                    card, "d" + id, "m" + id);
            DeviceBinding.bindAndSubscribe(web, card, "3", id);
            assertEquals("车" + id, registerManager.getRegisteredMonitor(card, "3").getMonitorName());
            sendWeb(web, 4095, null);
            await(() -> "db".equals(registerManager.getRegisteredMonitor(card, "3").getMonitorName()));
            jdbc.update("DELETE FROM monitor_binding WHERE identification = ?", card);
        }
    }

    /** a 2013 808 frame without body */
    public static byte[] frame808(String mobile, int msgId) {
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(msgId);
        head.setMobile(mobile);
        head.setMsgSN(1);
        head.setProtocolType(JttProtocolTypeEnum.BASE_2013);
        return ByteBufUtil.getBytes(T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(head), Unpooled.buffer()));
    }

    private static Socket bdTerminal(String card) throws Exception {
        // A 5-second read timeout keeps a read on a refused connection from blocking indefinitely.
        Socket socket = new Socket("127.0.0.1", 7005);
        socket.setSoTimeout(5000);
        String content = "BDICI," + card + ",0,0,3,60,2,N,0";
        int sum = 0;
        // The checksum is the XOR of every byte between "$" and "*", written as two hex digits.
        // For content "AB" it would be 0x41 ^ 0x42 = 0x03, sent as "$AB*03\r\n".
        for (byte c : content.getBytes(StandardCharsets.US_ASCII)) {
            sum ^= c;
        }
        socket.getOutputStream().write(String.format("$%s*%02X\r\n", content, sum).getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    @Test
    void passthroughToKafka() throws Exception {
        Consumer<String, String> storage = kafkaConsumer("protocol-storage");
        Consumer<String, String> t809 = kafkaConsumer("protocol-t809");
        try (Socket web = webClient("wp-pass")) {
            sendWeb(web, 1794, JSONObject.parseObject("{\"mark\":\"wp-1794\"}"));
            // 1794 is relayed to protocol-storage with desc.sendType 1. kafkaValue is given the
            // mark and a 10-second limit.
            assertEquals(1, JSONObject.parseObject(kafkaValue(storage, "wp-1794", 10000)).getJSONObject("desc").getIntValue("sendType"));
            // 4608 and 5632 go to protocol-t809 instead of protocol-storage.
            for (int msgId : new int[] {4608, 5632}) {
                sendWeb(web, msgId, JSONObject.parseObject("{\"mark\":\"wp-" + msgId + "\"}"));
                assertNotNull(kafkaValue(t809, "wp-" + msgId, 10000));
            }
        }
    }

    @Test
    void t809PlatformControl() throws Exception {
        // server_status starts at 0 so the change to 1 after 3075 is visible.
        jdbc.update("REPLACE INTO t809_setting (id, center_id, protocol_type, server_status, invalid_filtering) VALUES ('wp-809', 9, 1019, 0, 0)");
        jdbc.update("REPLACE INTO t809_plat_vehicle VALUES ('wp-809', 'wp-sim')");
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer service = t809Service(posts);
        try (Socket web = webClient("wp-809"); Socket other = webClient("wp-809-other")) {
            sendWeb(web, desc(3075, "wp-809"), null);
            // Each command is posted to the 809 service. poll returns null after 10 seconds, which
            // makes contains throw and fails the test.
            assertTrue(posts.poll(10, TimeUnit.SECONDS).contains("\"msgID\":3075"));
            assertEquals(1, t809Manager.getT809PlatformParam("wp-809").getServerStatus());
            sendWeb(web, desc(4097, "wp-809"), null);
            assertTrue(posts.poll(10, TimeUnit.SECONDS).contains("\"msgID\":4097"));
            // After 4097 the seeded vehicle wp-sim maps to platform wp-809.
            assertEquals("wp-809", t809Manager.t809CheckProtocolType("wp-sim", 0).get(0).getPlatId());

            // 3084 / 3340 subscribe and unsubscribe a vehicle
            JSONObject subscribe = JSONObject.parseObject("{\"msgBody\":{\"identification\":\"wp-sim2\",\"settingIds\":[\"wp-809\"]}}");
            sendWeb(web, 3084, subscribe);
            await(() -> !t809Manager.t809CheckProtocolType("wp-sim2", 0).isEmpty());
            sendWeb(web, 3340, subscribe);
            await(() -> t809Manager.t809CheckProtocolType("wp-sim2", 0).isEmpty());

            // 3841 stores the filter in MariaDB and broadcasts the platform status to every client
            sendWeb(web, desc(3841, "wp-809"), 1);
            assertEquals(1, readWeb(other, MsgUtil.T809_STATUS_MSG_ID).getJSONObject("data").getIntValue("invalidFiltering"));
            assertEquals(1, jdbc.queryForObject("SELECT invalid_filtering FROM t809_setting WHERE id = 'wp-809'", Integer.class));
            sendWeb(web, desc(4104, "wp-809"), null);
            assertTrue(posts.poll(10, TimeUnit.SECONDS).contains("\"msgID\":4104"));
            // 4104 is posted and followed by another status broadcast naming the platform.
            assertEquals("wp-809", readWeb(other, MsgUtil.T809_STATUS_MSG_ID).getJSONObject("desc").getString("t809PlatId"));

            // 3331 ends the platform; 3083 / 3339 put and remove a platform's parameters
            sendWeb(web, desc(3331, "wp-809"), null);
            assertTrue(posts.poll(10, TimeUnit.SECONDS).contains("\"msgID\":3331"));
            assertNull(t809Manager.getT809PlatformParam("wp-809"));
            // 3083 takes the parameters from msgBody, here id wp-809b and centerId 5.
            sendWeb(web, desc(3083, "wp-809b"), JSONObject.parseObject("{\"msgBody\":{\"id\":\"wp-809b\",\"centerId\":5}}"));
            assertTrue(posts.poll(10, TimeUnit.SECONDS).contains("\"msgID\":3083"));
            assertEquals(5, t809Manager.getT809PlatformParam("wp-809b").getCenterId());
            sendWeb(web, desc(3339, "wp-809b"), null);
            assertTrue(posts.poll(10, TimeUnit.SECONDS).contains("\"msgID\":3339"));
            assertNull(t809Manager.getT809PlatformParam("wp-809b"));
        } finally {
            // Frees port 7050 for the next test that starts t809Service.
            service.stop(0);
        }
    }

    @Test
    void thirdPlatformForwardingLoadsItsVehiclesFromMariaDb() throws Exception {
        String mobile = "14470700001";
        jdbc.update("REPLACE INTO monitor_binding (identification, device_type, device_id, simcard_number, monitor_id) VALUES (?, '1', 'wp-fd', ?, 'wp-fm')",
                mobile, mobile);
        // Links platform wp-third to the SIM of the binding seeded above.
        jdbc.update("REPLACE INTO third_platform_vehicle VALUES ('wp-third', ?)", mobile);
        Consumer<String, String> t808 = kafkaConsumer("protocol-t808");
        try (Socket web = webClient("wp-third"); Socket terminal = new Socket("127.0.0.1", 6995)) {
            // 3076 starts forwarding for wp-third. The 300 ms sleep gives the server time to load
            // its vehicles before the terminal sends.
            sendWeb(web, 3076, JSONObject.parseObject("{\"id\":\"wp-third\",\"platformIp\":\"10.0.0.7\"}"));
            Thread.sleep(300);
            // This is a bodiless 0x0002 terminal heartbeat from the bound SIM. Forwarding it
            // publishes to protocol-t808 with the binding's monitorId.
            terminal.getOutputStream().write(frame808(mobile, 0x0002));
            assertEquals("wp-fm", JSONObject.parseObject(kafkaValue(t808, "wp-third", 10000)).getJSONObject("desc").getString("monitorId"));
            sendWeb(web, 3332, "wp-third");
        }
    }

    @Test
    void peerAllowListIgnoresStatusOtherThanOne() throws Exception {
        try (Socket web = webClient("wp-peer"); Socket peer = new Socket()) {
            sendWeb(web, 8362, JSONObject.parseObject("{\"ip\":\"127.0.0.5\",\"status\":0}"));
            Thread.sleep(300);
            peer.bind(new InetSocketAddress("127.0.0.5", 0));
            peer.connect(new InetSocketAddress("127.0.0.1", 6996));
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    void standbyMessagesReachCacheAndRedis() throws Exception {
        try (Socket web = webClient("wp-standby"); Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.select(5);
            // The keys are cleared first, so the hexists checks pass only on writes made by this
            // run.
            jedis.del("standby_message_aso_wp-aso", "standby_message_f3_wp-f3");
            // The aso hash field joins msgID, body type and msgSN as "35072_3_7". The f3 field
            // joins msgID and msgSN as "33536_5".
            sendWeb(web, 11047434, JSONObject.parseObject("{\"msgHead\":{\"msgID\":35072,\"msgSN\":7,\"mobile\":\"wp-aso\"},\"msgBody\":{\"type\":3}}"));
            sendWeb(web, 15958275, JSONObject.parseObject("{\"msgHead\":{\"msgID\":33536,\"msgSN\":5,\"mobile\":\"wp-f3\"},\"msgBody\":{}}"));
            await(() -> redisCacheUtil.checkStandbyMessage("aso", "wp-aso") && redisCacheUtil.checkStandbyMessage("f3", "wp-f3"));
            await(() -> jedis.hexists("standby_message_aso_wp-aso", "35072_3_7") && jedis.hexists("standby_message_f3_wp-f3", "33536_5"));
        }
    }

    @Test
    void faultyMessagesAreLoggedAndTheChannelStaysOpen() throws Exception {
        try (Socket web = webClient("wp-faults")) {
            // Each of these frames is wrong in one way: no msgID in desc, a 3080 body that is an
            // object instead of an array, a 3841 body that is not an integer, and a 3327 body that
            // is not a binding.
            sendWeb(web, new JSONObject(), "no msgID");
            sendWeb(web, 3080, JSONObject.parseObject("{\"not\":\"an array\"}"));
            sendWeb(web, desc(3841, "wp-none"), "not an integer");
            sendWeb(web, 3327, "not a binding");
            // A raw frame with length prefix 3 and the bytes "{{{", which is not valid JSON.
            web.getOutputStream().write(new byte[] {0, 0, 0, 3, '{', '{', '{'});
            // This valid subscription can only succeed if the channel stayed open and frame
            // boundaries stayed in step after the faulty frames.
            sendWeb(web, 3080, new JSONArray().fluentAdd("1_wp-after-faults"));
            await(() -> WebClientManager.checkSubscription("1_wp-after-faults"));
        }
    }
}
