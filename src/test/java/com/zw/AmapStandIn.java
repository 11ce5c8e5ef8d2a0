package com.zw;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The AMap positioning stand-in of stubs/amap_locate.py (same table) on gould.url, started once per test JVM unless
 * that one already listens: answers the position of the first known cell / WiFi mac, or no position.
 */
public final class AmapStandIn {
    private static final Map<String, String> TABLE = new HashMap<>();
    private static boolean started;

    static {
        TABLE.put("460,0,9520,3671", "113.9423,22.5436");
        TABLE.put("460,0,9520,3672", "113.9455,22.5401");
        TABLE.put("460,1,4301,20986", "116.4810,39.9901");
        TABLE.put("c8:3a:35:01:02:03", "113.9301,22.5333");
        TABLE.put("d4:ee:07:10:20:30", "121.4737,31.2304");
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 7060), 0);
            server.createContext("/position", exchange -> {
                String location = null;
                for (String param : URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8").split("&")) {
                    // The split limit of 2 keeps any further '=' characters inside the value.
                    String[] kv = param.split("=", 2);
                    if (kv.length < 2 || !Arrays.asList("bts", "nearbts", "macs").contains(kv[0])) {
                        continue;
                    }
                    for (String item : kv[1].split("\\|")) {
                        String[] f = item.split(",");
                        // A mac item is keyed by its first field in lower case; a cell item by its
                        // first four fields. For example, 460,0,9520,3671,-65 becomes
                        // 460,0,9520,3671.
                        String key = kv[0].equals("macs") ? f[0].toLowerCase() : String.join(",", Arrays.copyOf(f, Math.min(4, f.length)));
                        // After a location is found, later items are still scanned but cannot
                        // replace it.
                        location = location == null ? TABLE.get(key) : location;
                    }
                }
                // status is always "1". type 4 carries the location string, and type 0 means no
                // position.
                byte[] body = ("{\"status\":\"1\",\"result\":" + (location == null ? "{\"type\":\"0\"}"
                        : "{\"type\":\"4\",\"location\":\"" + location + "\"}") + "}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        } catch (BindException e) {
            // stubs/amap_locate.py already answers there
        }
        // The flag is set after a bind failure as well, so later calls never try the port again.
        started = true;
    }
}
