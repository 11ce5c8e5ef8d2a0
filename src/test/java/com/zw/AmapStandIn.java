package com.zw;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * AMap positioning stand-in on gould.url (127.0.0.1:7060) for tests: answers the known cell / WiFi, else no position.
 */
public final class AmapStandIn {
    // entries of the stubs/amap_locate.py table, so either stand-in answers alike
    public static final String CELL = "460,1,4301,20986";
    public static final String CELL_LOCATION = "116.4810,39.9901";
    public static final String MAC = "c8:3a:35:01:02:03";
    public static final String MAC_LOCATION = "113.9301,22.5333";
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 7060), 0);
            server.createContext("/position", exchange -> {
                String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
                String location = query.contains("bts=" + CELL + ",") ? CELL_LOCATION : query.contains(MAC + ",") ? MAC_LOCATION : null;
                byte[] body = ("{\"status\":\"1\",\"result\":" + (location != null ? "{\"type\":\"4\",\"location\":\"" + location + "\"}"
                        : "{\"type\":\"0\"}") + "}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        } catch (BindException e) {
            // the stubs/ stand-in already answers on the port
        }
        started = true;
    }
}
