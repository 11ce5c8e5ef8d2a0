package com.zw.worker;

import static com.zw.web.WebPlatformTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zw.ProtocolTestBase;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.MsgUtil;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebSocketManager;
import com.zw.queue.T809FeginQueue;
import com.zw.web.WebPlatformTest;

import java.lang.reflect.Type;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.Consumer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/** Each worker ConfigStart runs carries an item to its output. */
class WorkersTest extends ProtocolTestBase {
    @Autowired
    private RegisterManager registerManager;
    @Autowired
    private T809FeginQueue t809FeginQueue;
    @Autowired
    private MsgUtil msgUtil;

    @Test
    void unknowDeviceWorkerRecordsAnUnboundDevice() throws Exception {
        // The device has no binding, and the test waits about 5 seconds for the worker to record
        // it as unregistered.
        assertNull(registerManager.getRegisteredMonitor("wk-unbound", "1"));
        await(() -> registerManager.isUnregisterd("wk-unbound", "1"));
    }

    @Test
    void t809FeginWorkerPostsToThe809Service() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer service = WebPlatformTest.t809Service(posts);
        try {
            // The data text "wk-809" is what the posted body must contain.
            Message message = msgUtil.getMsg(0x0200, null);
            message.setData("wk-809");
            t809FeginQueue.sendMsg(message);
            assertTrue(posts.poll(10, TimeUnit.SECONDS).contains("wk-809"));
        } finally {
            service.stop(0);
        }
    }

    @Test
    void webSocketWorkerSendsFramesOfTheWatchedDevice() throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new StringMessageConverter());
        // Uses STOMP over WebSocket on port 7080. StringMessageConverter delivers payloads as
        // String, matching getPayloadType.
        StompSession session = client.connect("ws://127.0.0.1:7080/websocket", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        session.subscribe(WebSocketManager.TOPIC + "14470900001", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return String.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                frames.add((String) payload);
            }
        });
        // The frame is sent only after checkDevice reports the watch for this SIM, so it is not
        // sent before the subscription is registered.
        await(() -> WebSocketManager.checkDevice(null, "14470900001", null));
        try (Socket terminal = new Socket("127.0.0.1", 6995)) {
            terminal.getOutputStream().write(WebPlatformTest.frame808("14470900001", 0x0002));
            // The payload is the decode log line: a status text followed by the raw frame hex,
            // which starts with the 0x7E flag and id 0002.
            assertTrue(frames.poll(10, TimeUnit.SECONDS).startsWith("T808Decode: (正常)7E0002"));
        }
        session.disconnect();
        // Disconnecting must remove the watch for the SIM.
        await(() -> !WebSocketManager.checkDevice(null, "14470900001", null));
    }

    @Test
    void progressInformWorkerSendsTheUploadResultWithItsFtpLocation() throws Exception {
        Consumer<String, String> storage = kafkaConsumer("protocol-storage");
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(0x1206);
        head.setMobile("14470900002");
        T808Message msg = new T808Message();
        msg.setMsgHead(head);
        // 0x1206 is the 2013 upload completion notice. Its body is a 2-byte reply serial then a
        // 1-byte result, so {0, 9, 0} gives msgSNACK 9 and result 0.
        msg.setMsgBody(new byte[] {0, 9, 0});
        MonitorInfo monitor = new MonitorInfo();
        monitor.setDeviceId("wk-d2");
        ProgressInformWorker.putMsg(msg, monitor);
        JSONObject data = JSONObject.parseObject(kafkaValue(storage, "wk-d2", 10000)).getJSONObject("data");
        // ftpUrl is not part of the message; the worker adds it to the record it sends.
        assertEquals("ftp://127.0.0.1:21/upload", data.getString("ftpUrl"));
        assertEquals(9, data.getIntValue("msgSNACK"));
        assertEquals(0, data.getIntValue("result"));
    }
}
