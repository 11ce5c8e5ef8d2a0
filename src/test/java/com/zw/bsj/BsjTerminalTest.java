/*
 * Plays a BSJ terminal over UDP port 7008, where each datagram is one framed packet and each
 * answer comes back as one datagram. packet() builds the 0x2929 frame around a 4-byte pseudo-IP
 * that identifies the terminal, and exchange() sends it and collects the reply. ack() and an
 * inline D7 reply rebuild the exact bytes the server is expected to answer. One test binds the
 * pseudo-IP, then runs a fixed position, two no-fix cell reports, a 0x85 answer and a 0xD6 report.
 * It ends by checking that a corrupt check byte and an unknown IP get no answer at all.
 */
package com.zw.bsj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.zw.AmapStandIn;
import com.zw.DeviceBinding;
import com.zw.ProtocolTestBase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BsjTerminalTest extends ProtocolTestBase {

    /** GPS part: 2026-12-17 08:30:00, 30°00.000' N, 104°30.000' E, 60 km/h, 90°, antenna, status ACC */
    static final byte[] FIXED = {0x26, 0x12, 0x17, 0x08, 0x30, 0, 0x03, 0, 0, 0, 0x10, 0x43, 0, 0, 0, 0x60, 0, (byte) 0x90, (byte) 0x80, 1};

    /**
     * The length field counts everything after it except the data: 4 IP bytes, the check byte and
     * the 0x0D end, hence data.length + 6. The buffer holds data.length + 11 bytes: header 2, cmd
     * 1, length 2, IP 4, check 1, end 1.
     */
    static byte[] packet(int cmd, byte[] ip, byte[] data) {
        ByteBuffer buf = ByteBuffer.allocate(data.length + 11);
        buf.putShort((short) 0x2929).put((byte) cmd).putShort((short) (data.length + 6)).put(ip).put(data);
        // The check byte XORs every byte written so far, header included, and then the 0x0D end
        // follows; a one-byte payload gives a 12-byte packet with its check at index 10.
        return buf.put(xor(buf.array(), buf.position())).put((byte) 0x0D).array();
    }

    static byte xor(byte[] bytes, int end) {
        byte check = 0;
        for (int i = 0; i < end; i++) {
            check ^= bytes[i];
        }
        return check;
    }

    /**
     * Replies are read into a 256-byte buffer and trimmed to the datagram length, so array
     * comparisons see only the bytes the server actually sent.
     */
    static byte[] exchange(DatagramSocket udp, byte[] packet) throws Exception {
        udp.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 7008));
        DatagramPacket answer = new DatagramPacket(new byte[256], 256);
        udp.receive(answer);
        return Arrays.copyOf(answer.getData(), answer.getLength());
    }

    /**
     * The answer echoes the check byte of the packet it acknowledges plus its command and a
     * sub-code, and closes with its own XOR over its first eight bytes.
     */
    static byte[] ack(byte check, int cmd, int sub) {
        byte[] ack = {0x29, 0x29, 0x21, 0, 5, check, (byte) cmd, (byte) sub, 0, 0x0D};
        ack[8] = xor(ack, 8);
        return ack;
    }

    @Test
    void terminalPositionsAndAnswers() throws Exception {
        long n = System.nanoTime();
        // Four bytes derived from the nanoTime digits give each run its own terminal IP. The first
        // and third bytes fall in 0..99, and OR-ing 0x80 puts the second and fourth in 128..227.
        byte[] ip = {(byte) (n % 100), (byte) (n / 100 % 100 | 0x80), (byte) (n / 10000 % 100), (byte) (n / 1000000 % 100 | 0x80)};
        String id = "bsj" + n;
        AmapStandIn.start();
        try (Socket web = webClient("web-" + id); DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(5000);
            // The bytes are masked with 0xFF so that values of 128 and above print as unsigned
            // octets in the dotted identity that is bound.
            DeviceBinding.bindAndSubscribe(web, (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF), "8", id);

            byte[] fixed = packet(0x80, ip, FIXED);
            // The second-to-last byte of a packet is its check byte, which the ack must echo.
            assertArrayEquals(ack(fixed[fixed.length - 2], 0x80, 0), exchange(udp, fixed));
            JSONObject body = readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody");
            assertEquals(30.0, body.getDoubleValue("originalLatitude"), 1e-6);
            assertEquals(104.5, body.getDoubleValue("originalLongitude"), 1e-6);
            assertEquals(60.0, body.getDoubleValue("gpsSpeed"), 1e-6);
            assertNotNull(DeviceBinding.redisStatus(id));

            // no GPS fix: the cell (0x80 its one cell, 0x8E a cell list) is located through the AMap stand-in
            byte[] unfixed = Arrays.copyOf(FIXED, FIXED.length + 12);
            // Clearing byte 18 of the GPS part turns the report into one without a fix, so the
            // server has to locate it from the appended cell data.
            unfixed[18] = 0;
            System.arraycopy(new byte[] {1, 0x01, (byte) 0xCC, 0, 0x25, 0x30, 0, 0, 0x0E, 0x57, 40, 0}, 0, unfixed, 20, 12);
            // The one-cell variant keeps the 20 GPS bytes and copies the 10 cell bytes that follow
            // the count byte at index 20. This drops both the count and the last appended byte,
            // giving 30 bytes in place of 32.
            byte[] single = Arrays.copyOf(unfixed, 30);
            System.arraycopy(unfixed, 21, single, 20, 10);
            for (byte[] lbs : new byte[][] {packet(0x80, ip, single), packet(0x8E, ip, unfixed)}) {
                // Each variant is acked with its own command byte (lbs[2]), and both are expected
                // to come out at the same located point with locationType 2.
                assertArrayEquals(ack(lbs[lbs.length - 2], lbs[2] & 0xFF, 0), exchange(udp, lbs));
                body = readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody");
                assertEquals(22.5436, body.getDoubleValue("latitude"), 1e-6);
                assertEquals(113.9423, body.getDoubleValue("longitude"), 1e-6);
                assertEquals(2, body.getIntValue("locationType"));
            }

            byte[] answer = packet(0x85, ip, new byte[] {0x31});
            // For 0x85 the ack's sub-code is the single data byte 0x31 of the request.
            assertArrayEquals(ack(answer[answer.length - 2], 0x85, 0x31), exchange(udp, answer));

            byte[] d6 = packet(0xD6, ip, FIXED);
            // A 0xD6 report gets a 12-byte 0xD7 reply instead of the generic ack: header, length
            // 7, the four IP bytes, the request's check byte, the reply's own XOR, and 0x0D.
            byte[] reply = {0x29, 0x29, (byte) 0xD7, 0, 7, ip[0], ip[1], ip[2], ip[3], d6[d6.length - 2], 0, 0x0D};
            reply[10] = xor(reply, 10);
            assertArrayEquals(reply, exchange(udp, d6));
            assertEquals(30.0, readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody").getDoubleValue("originalLatitude"), 1e-6);

            // a bad check byte and an unbound terminal get no answer
            udp.setSoTimeout(1500);
            byte[] bad = packet(0x85, ip, new byte[] {0x31});
            // Flipping bits of the check byte makes it disagree with the XOR of the packet, so the
            // server must drop the packet silently.
            bad[bad.length - 2] ^= 0x5A;
            assertThrows(SocketTimeoutException.class, () -> exchange(udp, bad));
            // Flipping the low bit of the last IP byte names a terminal that was never bound.
            byte[] unbound = {ip[0], ip[1], ip[2], (byte) (ip[3] ^ 0x01)};
            assertThrows(SocketTimeoutException.class, () -> exchange(udp, packet(0x85, unbound, new byte[] {0x31})));
        }
    }
}
