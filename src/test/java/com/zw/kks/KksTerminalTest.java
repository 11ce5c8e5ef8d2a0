/*
 * Acts as a KKS-style terminal on TCP ports 7006 and 7007, which are bound as device types 6 and
 * 9. frame() wraps content between 0x7878 and 0x0D0A with a length byte, the serial and a CRC-16.
 * login() and heart() build the first two messages, and gpsPart() the 18-byte GPS block that the
 * position and alarm reports share. The main test logs in, beats, and sends a position, a
 * fence/SOS alarm, an LBS alarm, a multi-cell LBS report and a corrupt-CRC heartbeat on each port.
 * The second test checks that a link opening with something other than a login, or logging in with
 * an unbound IMEI, is closed.
 */
package com.zw.kks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.zw.AmapStandIn;
import com.zw.DeviceBinding;
import com.zw.ProtocolTestBase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class KksTerminalTest extends ProtocolTestBase {

    /**
     * Reflected CRC-16 over the given range: start at 0xFFFF, shift each byte in LSB first with
     * polynomial 0x8408, then complement the result into 16 bits.
     */
    static int crc(byte[] bytes, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ~crc & 0xFFFF;
    }

    /**
     * The length byte counts the protocol number, content, serial and CRC (content + 5), and the
     * buffer adds start 2, length 1 and end 2, for content + 10 bytes. An empty reply is therefore
     * exactly the 10 bytes the test reads.
     */
    static byte[] frame(int proto, int sn, byte[] content) {
        ByteBuffer buf = ByteBuffer.allocate(content.length + 10);
        buf.putShort((short) 0x7878).put((byte) (content.length + 5)).put((byte) proto).put(content).putShort((short) sn);
        // The CRC covers from the length byte up to the serial, leaving out the 0x7878 start.
        buf.putShort((short) crc(buf.array(), 2, buf.position())).putShort((short) 0x0D0A);
        return buf.array();
    }

    static byte[] login(String imei) {
        // The 16-digit IMEI string is parsed as hex, so each decimal digit becomes one nibble of
        // the 8 login bytes.
        return frame(0x01, 1, ByteBuffer.allocate(8).putLong(Long.parseLong(imei, 16)).array());
    }

    static byte[] heart(int sn) {
        return frame(0x13, sn, new byte[] {0x46, 4, 4, 0, 2});
    }

    /** time, satellites, latitude, longitude, speed, course/status (positioned, north, 90 degrees) */
    static ByteArrayOutputStream gpsPart(double latitude) {
        // The date and time bytes are plain binary, not BCD. Coordinates are scaled by 1,800,000,
        // so 30.0 is written as 54,000,000 and 104.5 as 188,100,000.
        ByteBuffer buf = ByteBuffer.allocate(18).put(new byte[] {26, 12, 17, 8, 30, 0, (byte) 0xC5})
                .putInt((int) (latitude * 1800000)).putInt((int) (104.5 * 1800000)).put((byte) 60).putShort((short) 0x145A);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(buf.array(), 0, 18);
        return out;
    }

    static byte[] read(Socket socket, int length) throws Exception {
        byte[] bytes = new byte[length];
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return bytes;
    }

    static JSONObject position(Socket web) throws Exception {
        return readWeb(web, 0x0200).getJSONObject("data").getJSONObject("msgBody");
    }

    @Test
    void terminalLogsInBeatsAndReportsOnBothPorts() throws Exception {
        AmapStandIn.start();
        for (String type : new String[] {"6", "9"}) {
            String id = "kks" + type + System.nanoTime();
            // A leading 0 pads the 15-digit IMEI to the 16 digits login() needs; the binding uses
            // the 15 digits without it.
            String imei = String.format("0%015d", System.nanoTime() % 1000000000000000L);
            try (Socket web = webClient("web-" + id)) {
                DeviceBinding.bindAndSubscribe(web, imei.substring(1), type, id);
                try (Socket kks = new Socket("127.0.0.1", "6".equals(type) ? 7006 : 7007)) {
                    kks.setSoTimeout(5000);
                    kks.getOutputStream().write(login(imei));
                    assertArrayEquals(new byte[] {0x78, 0x78, 5, 1, 0, 1, (byte) 0xD9, (byte) 0xDC, 0x0D, 0x0A}, read(kks, 10));
                    kks.getOutputStream().write(heart(2));
                    // A heartbeat is answered with an empty-content frame carrying the same
                    // protocol number and serial.
                    assertArrayEquals(frame(0x13, 2, new byte[0]), read(kks, 10));

                    ByteArrayOutputStream gps = gpsPart(30.0);
                    // The plain 0x12 position gets no reply read here; the test checks only what
                    // it sends to the web client.
                    gps.write(new byte[] {0x01, (byte) 0xCC, 0, 0x12, 0x34, 0, (byte) 0xAB, (byte) 0xCD});
                    kks.getOutputStream().write(frame(0x12, 3, gps.toByteArray()));
                    JSONObject body = position(web);
                    assertEquals(30.0, body.getDoubleValue("originalLatitude"), 1e-6);
                    assertEquals(104.5, body.getDoubleValue("originalLongitude"), 1e-6);
                    assertEquals(60.0, body.getDoubleValue("gpsSpeed"), 1e-6);
                    assertEquals(0, body.getLongValue("alarm"));
                    assertEquals(2, body.getLongValue("status") & 0xF); // positioned, north, east
                    assertEquals(5, body.getIntValue("satellitesNumber"));
                    assertNotNull(DeviceBinding.redisStatus(id));

                    // fence alarm packet with SOS: answered and a position carrying the emergency alarm bit
                    ByteArrayOutputStream alarm = gpsPart(31.0);
                    // The alarm report adds a byte before the cell block and status bytes after
                    // it, and the reply must echo protocol 0x26 and serial 4. The server is
                    // expected to map the report to alarm bit 0 on the web side.
                    alarm.write(new byte[] {9, 0x01, (byte) 0xCC, 0, 0x12, 0x34, 0, (byte) 0xAB, (byte) 0xCD, 0x46, 4, 4, 1, 2});
                    kks.getOutputStream().write(frame(0x26, 4, alarm.toByteArray()));
                    assertArrayEquals(frame(0x26, 4, new byte[0]), read(kks, 10));
                    body = position(web);
                    assertEquals(31.0, body.getDoubleValue("originalLatitude"), 1e-6);
                    assertEquals(1, body.getLongValue("alarm"));

                    // LBS alarm (power cut) and multi-cell LBS: located through the AMap stand-in
                    byte[] cell = {0x01, (byte) 0xCC, 0, 0x25, 0x30, 0, 0x0E, 0x57};
                    ByteArrayOutputStream lbsAlarm = new ByteArrayOutputStream();
                    lbsAlarm.write(cell);
                    lbsAlarm.write(new byte[] {0x46, 4, 4, 2, 2});
                    kks.getOutputStream().write(frame(0x19, 7, lbsAlarm.toByteArray()));
                    assertArrayEquals(frame(0x19, 7, new byte[0]), read(kks, 10));
                    body = position(web);
                    assertEquals(22.5436, body.getDoubleValue("latitude"), 1e-6);
                    // The power-cut LBS alarm sets alarm bit 8, so the expected value is 256.
                    assertEquals(1 << 8, body.getLongValue("alarm"));
                    ByteArrayOutputStream lbs = new ByteArrayOutputStream();
                    // The multi-cell body is the time, the country and network bytes, then seven
                    // 6-byte cells and three trailing bytes; it is located at the same longitude
                    // as the single-cell alarm.
                    lbs.write(new byte[] {26, 12, 17, 8, 30, 0, 0x01, (byte) 0xCC, 0});
                    for (int i = 0; i < 7; i++) {
                        lbs.write(new byte[] {0x25, 0x30, 0, 0x0E, 0x57, 40});
                    }
                    lbs.write(new byte[] {0, 0, 2});
                    kks.getOutputStream().write(frame(0x28, 8, lbs.toByteArray()));
                    assertEquals(113.9423, position(web).getDoubleValue("longitude"), 1e-6);

                    // a frame with a bad CRC is dropped: the next answer is the one for serial 6
                    byte[] bad = heart(5);
                    // The byte three from the end is the low byte of the CRC, just before 0x0D0A,
                    // so flipping it invalidates that heartbeat. The next reply has to be for
                    // serial 6, proving serial 5 got no answer.
                    bad[bad.length - 3] ^= 0x55;
                    kks.getOutputStream().write(bad);
                    kks.getOutputStream().write(heart(6));
                    assertArrayEquals(frame(0x13, 6, new byte[0]), read(kks, 10));
                }
            }
        }
    }

    @Test
    void firstFrameNotLoginAndUnboundLoginAreClosed() throws Exception {
        // A heartbeat as the very first frame, before any login, is expected to make the server
        // close the link.
        try (Socket kks = new Socket("127.0.0.1", 7006)) {
            kks.setSoTimeout(5000);
            kks.getOutputStream().write(heart(1));
            assertEquals(-1, kks.getInputStream().read());
        }
        // This IMEI is never bound in the test, so its login is expected to be refused with a
        // close.
        try (Socket kks = new Socket("127.0.0.1", 7007)) {
            kks.setSoTimeout(5000);
            kks.getOutputStream().write(login("0123456789012345"));
            assertEquals(-1, kks.getInputStream().read());
        }
    }
}
