/*
 * Keeps a static registry of the device keys that STOMP subscribers watch, and queues debug
 * messages only for those devices. WebSocketConfig's events drive watch, unwatch and
 * unwatchSession. The sendMsgToSocket overloads look a device up in the registry and put a {key,
 * text} pair on the queue, and take() blocks until a pair is available. Both structures are static
 * and concurrent, and they are shared by every caller.
 */
package com.zw.handle.web;

import com.zw.common.domain.device.AbstractDevice;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;

// STOMP客户端订阅TOPIC+设备编号/SIM卡号/监控对象名称期间，推送该设备的报文
public class WebSocketManager {

    public static final String TOPIC = "/topic/device/";

    // sessionId/subscriptionId -> 订阅的设备关键字
    private static final Map<String, String> WATCHED = new ConcurrentHashMap<>();

    /**
     * The queue is unbounded, so offer never blocks, and entries pile up if no thread calls
     * take().
     */
    private static final LinkedBlockingQueue<String[]> QUEUE = new LinkedBlockingQueue<>();

    public static void watch(String subscription, String destination) {
        if (StringUtils.startsWith(destination, TOPIC)) {
            // Stores everything after TOPIC: "/topic/device/13512345678" stores "13512345678", and
            // a destination equal to TOPIC stores "".
            WATCHED.put(subscription, destination.substring(TOPIC.length()));
        }
    }

    public static void unwatch(String subscription) {
        WATCHED.remove(subscription);
    }

    public static void unwatchSession(String sessionId) {
        // The trailing "/" stops session "a1" from also removing the entries of session "a12".
        WATCHED.keySet().removeIf(subscription -> subscription.startsWith(sessionId + "/"));
    }

    public static boolean checkDevice(String deviceNumber, String simcardNumber, String monitorName) {
        return Objects.nonNull(watchedKey(deviceNumber, simcardNumber, monitorName));
    }

    /**
     * Returns the first non-blank key, in argument order, that some subscription watches.
     * containsValue scans every entry, so the cost grows with the number of subscriptions.
     */
    private static String watchedKey(String... keys) {
        for (String key : keys) {
            if (StringUtils.isNotBlank(key) && WATCHED.containsValue(key)) {
                return key;
            }
        }
        return null;
    }

    public static void sendMsgToSocket(String title, String text, String deviceNumber) {
        if (checkDevice(deviceNumber, null, null)) {
            // Each "{}" in the title is replaced by the text; otherwise the text is appended. For
            // example, title "recv:" and text "7E01" give "recv:7E01".
            QUEUE.offer(new String[] {deviceNumber, title.contains("{}") ? title.replace("{}", text) : title + text});
        }
    }

    public static void sendMsgToSocket(AbstractDevice device, String title, String text) {
        // Tries the device number, then the SIM card number, then the monitor name, and tags the
        // message with whichever matched first.
        String key = watchedKey(device.getDeviceNumber(), device.getSimcardNumber(), device.getMonitorName());
        if (Objects.nonNull(key)) {
            QUEUE.offer(new String[] {key, title + text});
        }
    }

    // {设备关键字, 报文}
    public static String[] take() throws InterruptedException {
        return QUEUE.take();
    }
}
