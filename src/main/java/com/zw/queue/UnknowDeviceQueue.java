package com.zw.queue;

import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Component;

/**
 * Devices (identification_deviceType) found without a binding, waiting to be recorded as unregistered.
 */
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
