/*
 * Test helper that binds a monitor to a device over the web link with message 3327, then
 * subscribes the same link to that device with 3080. It can also poll Redis for the status the
 * server writes.
 */
package com.zw;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.Socket;

import redis.clients.jedis.Jedis;

/**
 * Binds a device through web 3327 and subscribes the web client to its positions (3080).
 */
public final class DeviceBinding {

    public static void bindAndSubscribe(Socket web, String identification, String deviceType, String id) throws Exception {
        JSONObject monitor = new JSONObject();
        // Every ID derives from id; for example, id 7 gives monitor m7, name 车7, device d7 and
        // number n7.
        monitor.put("monitorId", "m" + id);
        monitor.put("monitorName", "车" + id);
        monitor.put("monitorType", 0);
        monitor.put("deviceId", "d" + id);
        monitor.put("deviceNumber", "n" + id);
        monitor.put("deviceType", deviceType);
        monitor.put("plateColor", 2);
        JSONObject bind = new JSONObject();
        bind.put("identification", identification);
        bind.put("deviceType", deviceType);
        bind.put("monitorInfo", monitor);
        ProtocolTestBase.sendWeb(web, 3327, bind);
        // The subscription key is "1_" plus the device ID, for example 1_d7.
        ProtocolTestBase.sendWeb(web, 3080, new JSONArray().fluentAdd("1_d" + id));
        // The pause gives the server time to apply the binding and subscription before the test
        // sends device traffic.
        Thread.sleep(300);
    }

    /** Waits for the monitor's status in Redis database 0. */
    public static String redisStatus(String id) throws Exception {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // Up to 50 tries 200 ms apart, about ten seconds in all, before returning null.
            for (int i = 0; i < 50; i++) {
                String value = jedis.get("m" + id + "-vehiclestatus");
                if (value != null) {
                    return value;
                }
                Thread.sleep(200);
            }
        }
        return null;
    }
}
