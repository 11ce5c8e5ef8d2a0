/*
 * Drives a BD terminal over TCP port 7005 with NMEA-style ASCII sentences and checks what the
 * server does with them. sentence() adds the XOR checksum and CRLF, terminal() opens the link and
 * sends the BDICI identity sentence, and send() writes raw text, so a test can also inject a
 * malformed sentence. Each test first binds a per-run card to a web client through DeviceBinding,
 * and only then connects the terminal. The tests cover the positions that reach the web client and
 * Redis, a web command arriving back as a sentence, rejection of a bad checksum, reconnection, and
 * refusal of an unbound card.
 */
package com.zw.bd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zw.DeviceBinding;
import com.zw.ProtocolTestBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BdTerminalTest extends ProtocolTestBase {

    /**
     * XORs every ASCII byte of the content between '$' and '*' and prints the result as two
     * upper-case hex digits; for content "A" the sum is 0x41, giving "$A*41\r\n".
     */
    static String sentence(String content) {
        int sum = 0;
        for (byte b : content.getBytes(StandardCharsets.US_ASCII)) {
            sum ^= b;
        }
        return String.format("$%s*%02X\r\n", content, sum);
    }

    /**
     * The identity sentence is the first thing on the link, so the server can tie the socket to
     * the card before any position arrives; the 3 s read timeout makes a missing reply fail the
     * test instead of hanging it.
     */
    static Socket terminal(String card) throws Exception {
        Socket socket = new Socket("127.0.0.1", 7005);
        socket.setSoTimeout(3000);
        send(socket, sentence("BDICI," + card + ",0,0,3,60,2,N,0"));
        return socket;
    }

    static void send(Socket socket, String text) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Test
    void identifiedTerminalPositionReachesWebAndRedisAndWebCommandArrives() throws Exception {
        String id = "bd" + System.nanoTime();
        // Taking nanoTime modulo 10^7 gives a card of at most seven digits that differs between
        // runs, so earlier bindings do not collide with this one.
        String card = String.valueOf(System.nanoTime() % 10000000);
        try (Socket web = webClient("web-" + id)) {
            DeviceBinding.bindAndSubscribe(web, card, "3", id);
            try (Socket terminal = terminal(card)) {
                send(terminal, sentence("GNRMC,083000.00,A,3000.0000,N,10430.0000,E,10.0,90.0,171226,,,A"));
                // The RMC fix 3000.0000 N / 10430.0000 E is degrees plus minutes, so 30°00'
                // becomes 30.0 and 104°30' becomes 104.5.
                JSONObject body = readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody");
                assertEquals(30.0, body.getDoubleValue("originalLatitude"), 1e-6);
                assertEquals(104.5, body.getDoubleValue("originalLongitude"), 1e-6);
                // Date 171226 and time 083000 come back as 261217163000, which is yyMMddHHmmss
                // shifted eight hours ahead of the sentence time.
                assertEquals("261217163000", body.getString("gpsTime"));
                // RMC speed is in knots: 10.0 × 1.852 = 18.52 km/h, within the 0.1 tolerance of
                // 18.5.
                assertEquals(18.5, body.getDoubleValue("gpsSpeed"), 0.1);
                assertNotNull(DeviceBinding.redisStatus(id));

                // web 182 reaches the terminal as a sentence
                JSONObject desc = new JSONObject();
                desc.put("msgID", 182);
                desc.put("deviceId", "d" + id);
                JSONObject bdMessage = new JSONObject();
                bdMessage.put("msgId", "BDTXA");
                bdMessage.put("fields", new JSONArray().fluentAdd(card).fluentAdd("1").fluentAdd("2").fluentAdd("A1B2"));
                sendWeb(web, desc, bdMessage);
                BufferedReader reader = new BufferedReader(new InputStreamReader(terminal.getInputStream(), StandardCharsets.US_ASCII));
                // readLine strips the CRLF, which is why the expected sentence is trimmed before
                // comparing.
                assertEquals(sentence("BDTXA," + card + ",1,2,A1B2").trim(), reader.readLine());

                // a bad checksum is dropped, the next good sentence still goes through
                web.setSoTimeout(1500);
                send(terminal, "$GNRMC,083100.00,A,3100.0000,N,10430.0000,E,0.0,0.0,171226,,,A*00\r\n");
                assertThrows(SocketTimeoutException.class, () -> readWeb(web, 0x0200));
                web.setSoTimeout(5000);
                send(terminal, sentence("GNRMC,083200.00,A,3200.0000,N,10430.0000,E,0.0,0.0,171226,,,A"));
                assertEquals(32.0, readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody").getDoubleValue("originalLatitude"), 1e-6);
            }
        }
    }

    @Test
    void reconnectClosesTheOldLinkAndKeepsTheTerminalOnline() throws Exception {
        String id = "bd" + System.nanoTime();
        String card = String.valueOf(System.nanoTime() % 10000000);
        try (Socket web = webClient("web-" + id)) {
            DeviceBinding.bindAndSubscribe(web, card, "3", id);
            try (Socket old = terminal(card)) {
                // The pause lets the server register the first link before the second one for the
                // same card arrives.
                Thread.sleep(300);
                try (Socket terminal = terminal(card)) {
                    // A read of -1 means the server closed the first socket once the same card
                    // connected again.
                    assertEquals(-1, old.getInputStream().read());
                    send(terminal, sentence("GNRMC,083000.00,A,3000.0000,N,10430.0000,E,10.0,90.0,171226,,,A"));
                    // The position sent on the new link is still delivered under the bound device
                    // id, so replacing the link did not drop the binding.
                    assertEquals("d" + id, readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody").getString("deviceId"));
                }
            }
        }
    }

    @Test
    void unboundTerminalIsRefused() throws Exception {
        // The card gets a "999" prefix and is never bound, so the server is expected to close the
        // link right after the identity sentence.
        try (Socket bd = terminal("999" + System.nanoTime() % 10000)) {
            assertEquals(-1, bd.getInputStream().read());
        }
    }
}
