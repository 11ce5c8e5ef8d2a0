/*
 * Static unbounded queue of device keys that have no binding. put never blocks; take blocks while
 * the queue is empty and is drained by UnknowDeviceWorker.
 */
package com.zw.queue;

import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Component;

// 无绑定关系的设备(标识_设备类型)，由UnknowDeviceWorker记为未注册
@Component
public class UnknowDeviceQueue {

    private static final LinkedBlockingQueue<String> QUEUE = new LinkedBlockingQueue<>();

    public static void put(String key) {
        QUEUE.offer(key);
    }

    public static String take() throws InterruptedException {
        return QUEUE.take();
    }
}
