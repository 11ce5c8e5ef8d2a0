/*
 * Per-instance queue of key and message pairs. put never blocks, and take waits for the next pair,
 * so WebWorker receives them in arrival order.
 */
package com.zw.queue;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Component;

// 待推送给WEB客户端的消息: key为订阅关键字，为空时推送给所有客户端
@Component
public class WebQueue {

    private final LinkedBlockingQueue<Map.Entry<String, Object>> queue = new LinkedBlockingQueue<>();

    public void put(String key, Object msg) {
        queue.offer(new AbstractMap.SimpleEntry<>(key, msg));
    }

    public Map.Entry<String, Object> take() throws InterruptedException {
        return queue.take();
    }
}
