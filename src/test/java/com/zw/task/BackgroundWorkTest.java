/*
 * Drives the scheduled and background jobs against the running test stack. MariaDB rows are seeded
 * with REPLACE, and a scheduled method is called directly. Its effect is then read back from
 * DevOpsUtil.HEART_MESSAGE, the managers, Redis, a raw 808 terminal socket or a local SMTP sink.
 * The Kafka test registers and authenticates a terminal on port 6995 before publishing to
 * protocol-down, because the down-link frame is expected only on an online device. Static state
 * changed through reflection (the forward cache expiry, the mail host and the enable switch) is
 * put back in finally blocks because other tests share it. Polling helpers wait for work done
 * after a call returns.
 */
package com.zw.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.ProtocolTestBase;
import com.zw.common.component.ManagerList;
import com.zw.common.config.kafka.KafkaConfig;
import com.zw.common.config.kafka.KafkaKeyEnum;
import com.zw.common.config.kafka.KafkaVarible;
import com.zw.common.devops.DevOpsUtil;
import com.zw.common.devops.models.DevopsAlarmInfo;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.RedisBean;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.redis.RedisBeanQueue;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.common.scheduled.RedisScheduledService;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.component.RedisCacheUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.pcommon.PublicVariable;
import com.zw.protocol.t809.T809Manager;
import com.zw.protocol.util.EmailUtil;
import com.zw.queue.T809FeginQueue;
import com.zw.worker.ConsumerThread;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import redis.clients.jedis.Jedis;

/** Schedules, the down-link Kafka consumer, Redis writes and the start-up clean-up, alarm mail. */
class BackgroundWorkTest extends ProtocolTestBase {
    @Autowired
    private SystemScheduledService scheduled;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private RegisterManager registerManager;
    @Autowired
    private DeviceManager deviceManager;
    @Autowired
    private RedisCacheUtil redisCacheUtil;
    @Autowired
    private RedisScheduledService redisScheduledService;
    @Autowired
    private T809FeginQueue t809FeginQueue;
    @Autowired
    private DevOpsUtil devOpsUtil;
    @Autowired
    private EmailUtil emailUtil;

    @Test
    void schedules() throws Exception {
        // REPLACE keeps the seed idempotent across reruns. The three rows link identification bg-1
        // to platform bg-809 through t809_plat_vehicle.
        jdbc.update("REPLACE INTO monitor_binding (identification, device_type, device_id, monitor_id) VALUES ('bg-1', '1', 'bg-d1', 'bg-m1')");
        jdbc.update("REPLACE INTO t809_setting (id, center_id, protocol_type, server_status, invalid_filtering) VALUES ('bg-809', 7, 1019, 1, 0)");
        jdbc.update("REPLACE INTO t809_plat_vehicle VALUES ('bg-809', 'bg-1')");
        scheduled.systemMonitors();
        // The expected values are whole-table counts, not 1, because other tests leave their own
        // rows in the same tables.
        assertEquals(jdbc.queryForObject("SELECT COUNT(*) FROM monitor_binding", Integer.class), DevOpsUtil.HEART_MESSAGE.get("bindCount"));
        assertEquals(jdbc.queryForObject("SELECT COUNT(DISTINCT simcard_number) FROM t809_plat_vehicle", Integer.class),
                DevOpsUtil.HEART_MESSAGE.get("bind809Count"));
        // After the reload, t809CheckProtocolType on bg-1 yields a platform list whose first entry
        // is the seeded bg-809.
        scheduled.initT809Data();
        assertEquals("bg-809", t809Manager.t809CheckProtocolType("bg-1", 0).get(0).getPlatId());
        scheduled.onlineMonitors();
        assertTrue(DevOpsUtil.HEART_MESSAGE.containsKey("onlineCount"));
        // Only a lower bound is checked because platform rows from other tests may also be
        // counted.
        assertTrue((Integer) DevOpsUtil.HEART_MESSAGE.get("platformCount") >= 1);

        // The key is built by RegisterManager's own private static key method, so it matches
        // exactly what isUnregisterd looks up for ("bg-unknown", "1").
        registerManager.putUnregistered(ReflectionTestUtils.invokeMethod(RegisterManager.class, "key", "bg-unknown", "1"));
        assertTrue(registerManager.isUnregisterd("bg-unknown", "1"));
        scheduled.clearUnregisteredManager();
        assertFalse(registerManager.isUnregisterd("bg-unknown", "1"));
        // clearManager works over the instances held by the ManagerList singleton, so the three
        // managers are first shown to be in it. The call itself is only checked not to throw.
        assertTrue(ManagerList.getInstance().getAbstractManagers().containsAll(Arrays.asList(deviceManager, registerManager, t809Manager)));
        scheduled.clearManager();

        // a consumer that ends marks itself stopped, and the 3-second check starts a new one
        new ConsumerThread("bg-broken", new KafkaConfig(), deviceManager).run();
        assertFalse(KafkaVarible.isWorkerStatusByEnum(KafkaKeyEnum.GET_KAFKA_STATUS));
        ((Map<?, ?>) ReflectionTestUtils.getField(KafkaVarible.class, "START_TIME")).clear();
        scheduled.checkGetKafkaWorkerStatus();
        assertTrue(KafkaVarible.isWorkerStatusByEnum(KafkaKeyEnum.GET_KAFKA_STATUS));

        // an idle forwarded (peer) device is dropped by the minute clean-up
        LoadingCache<String, String> forward = (LoadingCache<String, String>) ReflectionTestUtils.getField(DeviceManager.class, "FORWARD_ONLINE_CACHE");
        Duration idle = forward.policy().expireAfterAccess().get().getExpiresAfter();
        try {
            // The entry is stored under "bg-peer_5", the id and type joined by an underscore,
            // which is the key the assertion below looks up.
            deviceManager.refreshForwardOnLinStatus("bg-peer", "5");
            // With a 1 ms idle time and a 20 ms sleep, the entry is past expiry when
            // clearupForwardOnLinMap runs, so no real minute has to pass.
            forward.policy().expireAfterAccess().get().setExpiresAfter(Duration.ofMillis(1));
            Thread.sleep(20);
            scheduled.clearupForwardOnLinMap();
            assertFalse(forward.asMap().containsKey("bg-peer_5"));
        } finally {
            forward.policy().expireAfterAccess().get().setExpiresAfter(idle);
        }
    }

    @Test
    void kafkaDownLinkReachesOnlineDevice() throws Exception {
        // The number is used as both identification and SIM card, so the 808 head's mobile field
        // matches the binding row.
        String mobile = "14480811001";
        jdbc.update("REPLACE INTO monitor_binding (identification, device_type, device_id, simcard_number, monitor_id, monitor_name, monitor_type)"
                + " VALUES (?, '1', 'bg-dev-down', ?, 'bg-mon-down', 'bg', 0)", mobile, mobile);
        // This is the 808 terminal port. Try-with-resources closes the socket and the producer
        // even when an assertion fails.
        try (Socket terminal = new Socket("127.0.0.1", 6995);
             KafkaProducer<String, String> producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker),
                     new StringSerializer(), new StringSerializer())) {
            // Each read808 below fails with SocketTimeoutException after 5 seconds instead of
            // blocking the test forever.
            terminal.setSoTimeout(5000);
            // This is the register body in the 2013 layout. Province, city, maker, model and
            // terminal id take 2+2+5+20+7 = 36 zero bytes, followed by plate colour 2 and plate
            // "bg".
            send808(terminal, mobile, 0x0100, ByteBufUtil.getBytes(Unpooled.buffer().writeZero(4 + 5 + 20 + 7).writeByte(2).writeBytes("bg".getBytes())));
            byte[] registerAck = read808(terminal, 0x8100);
            // The 0x8100 body after the 12-byte 2013 head starts with a 2-byte reply serial and a
            // 1-byte result. Skipping 12 + 3 bytes therefore leaves the auth code, which is sent
            // back unchanged as the 0x0102 body.
            send808(terminal, mobile, 0x0102, Arrays.copyOfRange(registerAck, 12 + 3, registerAck.length));
            // This is the 0x8001 general reply to authentication. Only after it is the device
            // expected in DeviceManager.
            read808(terminal, 0x8001);
            assertNotNull(deviceManager.getDeviceById("bg-dev-down"));
            // msgID 33281 is 0x8201, the id the loop below waits for on the terminal.
            String down = "{\"desc\":{\"msgID\":33281,\"deviceId\":\"bg-dev-down\"},\"data\":{\"msgHead\":{\"msgID\":33281,\"mobile\":\""
                    + mobile + "\",\"deviceType\":\"1\"}}}";
            // the consumer thread joins the topic a few seconds after start: repeat until the device sees it
            terminal.setSoTimeout(1000);
            byte[] query = null;
            // Up to 30 rounds of a 1-second read give the consumer about 30 seconds to join. The
            // loop stops at the first 0x8201 frame.
            for (int i = 0; i < 30 && query == null; i++) {
                // a record that is no message and one for a device not online are skipped
                producer.send(new ProducerRecord<>("protocol-down", "not json"));
                producer.send(new ProducerRecord<>("protocol-down", down.replace("bg-dev-down", "bg-offline")));
                // get() waits until the broker acknowledges the last record, so it has been
                // written before the read starts.
                producer.send(new ProducerRecord<>("protocol-down", down)).get();
                try {
                    query = read808(terminal, 0x8201);
                } catch (SocketTimeoutException e) {
                    // not consumed yet
                }
            }
            assertNotNull(query);
        }
    }

    /**
     * Builds a 2013 head with serial 1 and lets T808Encoder wrap head and body into one frame,
     * written to the socket in a single call.
     */
    private static void send808(Socket socket, String mobile, int msgId, byte[] body) throws Exception {
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(msgId);
        head.setMobile(mobile);
        head.setMsgSN(1);
        head.setProtocolType(JttProtocolTypeEnum.BASE_2013);
        socket.getOutputStream().write(ByteBufUtil.getBytes(T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(head), Unpooled.wrappedBuffer(body))));
    }

    // unescaped frame (head + body) of the first frame with the id
    private static byte[] read808(Socket socket, int msgId) throws Exception {
        while (true) {
            byte[] bytes = ByteBufUtil.getBytes(read808Frame(socket.getInputStream()));
            // The message id is the first two bytes of the head, big-endian. Frames with other ids
            // are skipped, so the loop ends only by returning or by the socket's timeout
            // exception.
            if (((bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF) == msgId) {
                return Arrays.copyOf(bytes, bytes.length - 2);
            }
        }
    }

    @Test
    void redisWritesAndStartUpClearing() throws Exception {
        MonitorInfo monitor = new MonitorInfo();
        monitor.setMonitorId("bg-redis");
        monitor.setMonitorName("bg");
        monitor.setMonitorType(0);
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // Deleting first ensures waitFor only sees a value written by this run.
            jedis.del("bg-redis-vehiclestatus");
            // The key is the monitor id followed by "-vehiclestatus". It is read back through
            // waitFor, which polls until the key appears.
            redisCacheUtil.updateVehicleStatus(10, monitor, 30, "1");
            String status = waitFor(() -> jedis.get("bg-redis-vehiclestatus"));
            assertEquals(10, JSONObject.parseObject(status).getIntValue("vehicleStatus"));
            assertTrue(jedis.ttl("bg-redis-vehiclestatus") > 7000);

            // a standby message: hash put in database 5 with the overdue time, then the key deleted
            jedis.select(5);
            // msgID 33536 is 0x8300 and msgSN is 7, so the hash field checked below is "33536_7".
            T808Message standby = JSONObject.parseObject("{\"msgHead\":{\"msgID\":33536,\"msgSN\":7,\"mobile\":\"bg-standby\"}}", T808Message.class);
            assertTrue(redisCacheUtil.addStandbyMessage(standby, RedisCacheUtil.STANDBY_TYPE_F3));
            String key = String.format(RedisKeyVariable.STANDBY_MESSAGE_KEY, "f3", "bg-standby");
            assertNotNull(waitFor(() -> jedis.hget(key, "33536_7")));
            assertTrue(jedis.ttl(key) > 600000);
            // A RedisBean for the key in database 5 is queued. The key is then polled until it no
            // longer exists, showing the queue's consumer deleted it.
            RedisBeanQueue.putRedisBean(new RedisBean(key, 5));
            // waitFor treats null as not yet, so the lambda returns "gone" only once the key no
            // longer exists.
            assertEquals("gone", waitFor(() -> jedis.exists(key) ? null : "gone"));

            // start-up: stale statuses leave Redis and DeviceManager
            jedis.select(0);
            jedis.set("bg-stale-vehiclestatus", "{}");
            deviceManager.putMonitorStatusMap("bg-stale-vehiclestatus", 10);
            // Both the Redis key and the in-memory status for it must be gone afterwards.
            redisScheduledService.clearMonitorStatus();
            assertFalse(jedis.exists("bg-stale-vehiclestatus"));
            assertNull(deviceManager.getMonitorStatus("bg-stale-vehiclestatus"));
        }
    }

    /**
     * Polls the supplier up to 50 times with a 100 ms sleep after each miss, about 5 seconds in
     * total. It returns the first non-null value, or null on timeout so the caller's assertion
     * fails.
     */
    private static String waitFor(Supplier<String> value) throws Exception {
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            String v = value.get();
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    @Test
    void alarmMailThrottledAndDelivered() throws Exception {
        // an SMTP sink on a loopback address of its own (EmailUtil uses port 25)
        BlockingQueue<String> mails = new LinkedBlockingQueue<>();
        // A loopback address of its own lets the sink bind port 25 without clashing with
        // 127.0.0.1. Closing the ServerSocket at the end makes accept throw, which ends the sink
        // thread.
        try (ServerSocket smtp = new ServerSocket(25, 5, InetAddress.getByName("127.0.0.25"))) {
            Thread sink = new Thread(() -> smtpSink(smtp, mails));
            // The thread is a daemon so a sink blocked in accept or read cannot keep the JVM
            // alive.
            sink.setDaemon(true);
            sink.start();
            // EmailUtil's host and enable are private fields set by reflection. The finally block
            // puts back enable false and host 127.0.0.1.
            ReflectionTestUtils.setField(emailUtil, "host", "127.0.0.25");
            ReflectionTestUtils.setField(emailUtil, "enable", true);

            // the 809 queue backlog over 1000 raises the alarm with sign type T809_fegin_queue
            PublicVariable.SEND_EMAIL_TYPE_LIST.remove("T809_fegin_queue");
            BlockingQueue<Message> queue = (BlockingQueue<Message>) ReflectionTestUtils.getField(t809FeginQueue, "queue");
            // 1100 messages put the private queue past 1000, so the next sendMsg raises the alarm.
            // The queue is cleared right after so the backlog is not left for later tests.
            for (int i = 0; i < 1100; i++) {
                queue.offer(new Message());
            }
            t809FeginQueue.sendMsg(new Message());
            queue.clear();
            // Waits up to 10 seconds for the sink to hand over the DATA text of one mail.
            String mail = mails.poll(10, TimeUnit.SECONDS);
            assertNotNull(mail);
            assertTrue(mail.contains("Subject:"), mail);
            // once per sign type per 10 minutes
            t809FeginQueue.sendMsg(new Message());
            devOpsUtil.pushAlarmInfo(new DevopsAlarmInfo("again", "bg"), "T809_fegin_queue");
            assertNull(mails.poll(2, TimeUnit.SECONDS));
            // another sign type goes through; with email.enable off it is only logged
            ReflectionTestUtils.setField(emailUtil, "enable", false);
            // A new sign type passes the throttle but, with enable false, sends no mail. It is
            // still recorded in SEND_EMAIL_TYPE_LIST.
            devOpsUtil.pushAlarmInfo(new DevopsAlarmInfo("off", "bg"), "bg_off");
            assertNull(mails.poll(2, TimeUnit.SECONDS));
            assertNotNull(PublicVariable.SEND_EMAIL_TYPE_LIST.get("bg_off"));
        } finally {
            ReflectionTestUtils.setField(emailUtil, "enable", false);
            ReflectionTestUtils.setField(emailUtil, "host", "127.0.0.1");
        }
    }

    // answers every command with 250 (no AUTH, no STARTTLS offered) and keeps each DATA text
    private static void smtpSink(ServerSocket server, BlockingQueue<String> mails) {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                // The explicit \r before println's line end gives the CRLF that SMTP expects where
                // the line separator is \n.
                out.println("220 sink\r");
                StringBuilder data = null;
                // data is null in command mode and non-null while DATA lines are collected. For
                // example, "MAIL FROM" gets 250, and "DATA" gets 354 and starts a builder.
                // "Subject: x" is then appended, and "." gets 250, queues "Subject: x\n" and
                // returns to command mode. QUIT leaves the loop and gets 221.
                for (String line = in.readLine(); line != null && !line.startsWith("QUIT"); line = in.readLine()) {
                    if (data != null && !".".equals(line)) {
                        data.append(line).append('\n');
                        continue;
                    }
                    out.println(data == null && line.startsWith("DATA") ? "354 go\r" : "250 ok\r");
                    if (data != null) {
                        mails.add(data.toString());
                    }
                    // A new builder starts only on DATA in command mode. The terminating "." and
                    // every other command set command mode again.
                    data = data == null && line.startsWith("DATA") ? new StringBuilder() : null;
                }
                out.println("221 bye\r");
            } catch (Exception e) {
                return;
            }
        }
    }
}
