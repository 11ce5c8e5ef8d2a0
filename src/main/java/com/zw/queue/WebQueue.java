package com.zw.queue;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Component;

/**
 * Pushes waiting for the web clients: key is a subscription key, or null for every client.
 */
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
