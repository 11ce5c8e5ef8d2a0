/*
 * Decodes location bodies by message id. For 0x0201 it reads a reply serial and then one location.
 * For 0x0704 it reads a count and a type, then that many length-prefixed locations. Any other id
 * reads one location that fills the body. readGps parses the fixed fields and then walks the
 * additional items up to its own end, using readLbs and readWifis for the F3 cell and WiFi items.
 * Each reader leaves the buffer exactly at the end of its item or location.
 */
package com.zw.protocol.t808.coder.decode;

import com.zw.common.domain.t808.body.LbsMsg;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.domain.t808.body.WiFiMsg;
import com.zw.common.domain.t808.body.f3.LbsData;
import com.zw.common.domain.t808.body.f3.WifisData;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.ConstantUtil;
import com.zw.common.utils.GpsDataTranslate;
import com.zw.common.utils.MathUtil;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 0x0200 位置汇报, 0x0201 位置查询应答(应答流水号+位置), 0x0704 定位数据批量上传(数量+类型+[长度+位置]...)
public class DeGpsInfo extends AbstractDeCodeBody {
    @Override
    protected Object decodeBody(ByteBuf in, DeCodeHead head, int size) {
        switch (head.getMsgID()) {
            case 0x0201:
                int swiftNumber = in.readUnsignedShort();
                // Passes size - 2 because the reply serial has already used two bytes of the body.
                T808GpsInfo info = readGps(in, size - 2);
                info.setSwiftNumber(swiftNumber);
                return info;
            case 0x0704:
                int count = in.readUnsignedShort();
                // This one type is applied to every location in the batch.
                int type = in.readUnsignedByte();// 1: 盲区补报
                List<T808GpsInfo> list = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // Each location has its own 2-byte length, which bounds how far its additional
                    // items are parsed.
                    T808GpsInfo item = readGps(in, in.readUnsignedShort());
                    item.setReissue(type);
                    list.add(item);
                }
                return list;
            default:
                return readGps(in, size);
        }
    }

    public static T808GpsInfo readGps(ByteBuf in, int size) {
        // The end is fixed before any reads, so the item loop and the final reset use the location
        // boundary rather than the buffer end.
        int end = in.readerIndex() + size;
        T808GpsInfo info = new T808GpsInfo();
        info.setAlarm(in.readUnsignedInt());
        info.setStatus(in.readUnsignedInt());
        long latitude = in.readUnsignedInt();
        long longitude = in.readUnsignedInt();
        // The raw values are millionths of a degree, so 22508333 gives 22.508333.
        info.setOriginalLatitude(MathUtil.formatLatLonDouble(latitude / 1000000.0));
        info.setOriginalLongitude(MathUtil.formatLatLonDouble(longitude / 1000000.0));
        Double[] array = GpsDataTranslate.transform(latitude, longitude);
        info.setLatitude(array[0]);
        info.setLongitude(array[1]);
        info.setAltitude(in.readUnsignedShort());
        // The raw speed is in tenths, so 605 gives 60.5.
        info.setSpeed(in.readUnsignedShort() / 10.0);
        info.setDirection((double) in.readUnsignedShort());
        info.setTime(readBcd(in, 6));
        info.setLocationType(ConstantUtil.LOCATION_TYPE_GPS);
        // 附加信息: ID+长度+内容
        while (in.readerIndex() + 2 <= end) {
            // The loop needs both the id and the length byte, so a lone byte left at the end is
            // ignored.
            int id = in.readUnsignedByte();
            int len = in.readUnsignedByte();
            int next = in.readerIndex() + len;
            // An unknown id, or a known id with an unexpected length, reads nothing and is skipped
            // by the jump to next.
            if (id == 0x01 && len == 4) {
                // Mileage is in tenths, so 1234 gives 123.4.
                info.setMileage(in.readUnsignedInt() / 10.0);
            } else if (id == 0x30 && len == 1) {
                info.setSignalStrength((int) in.readUnsignedByte());
            } else if (id == 0x31 && len == 1) {
                info.setSatellitesNumber((int) in.readUnsignedByte());
            } else if (id == 0xE1 && len == 1) {// F3电量
                info.setElectricityCheck((int) in.readUnsignedByte());
            } else if (id == 0xE2) {// F3基站: MCC(2)+MNC(1)+[LAC(2)+CI(4)+信号(1)]...
                info.setLbsData(readLbs(in, next));
            } else if (id == 0xE3) {// F3 WiFi: [MAC(6)+信号(1)]...
                info.setWifisData(readWifis(in, next));
            }
            // Jumping to next, whatever a branch read, keeps later items aligned.
            in.readerIndex(next);
        }
        // Resetting to end leaves the reader at the location boundary even when the last item's
        // length runs past it.
        in.readerIndex(end);
        return info;
    }

    private static List<LbsData> readLbs(ByteBuf in, int end) {
        int mcc = in.readUnsignedShort();
        int mnc = in.readUnsignedByte();
        List<LbsMsg> cells = new ArrayList<>();
        // Only whole 7-byte cells (LAC 2, CI 4, signal 1) are read, so an item of 3 + 14 bytes
        // gives two cells. MCC and MNC are read once and copied into every cell.
        while (in.readerIndex() + 7 <= end) {
            LbsMsg cell = new LbsMsg();
            cell.setMCC(mcc);
            cell.setMNC(mnc);
            cell.setLAC(in.readUnsignedShort());
            cell.setCI((int) in.readUnsignedInt());
            // The signal is read as a signed byte, so 0xC4 becomes -60.
            cell.setRSSI((int) in.readByte());
            cells.add(cell);
        }
        LbsData lbsData = new LbsData();
        lbsData.setLbsMsg(cells);
        // Always returns a one-element list, even when no cells were read; the LbsData then holds
        // an empty cell list.
        return Collections.singletonList(lbsData);
    }

    private static List<WifisData> readWifis(ByteBuf in, int end) {
        List<WiFiMsg> wifis = new ArrayList<>();
        while (in.readerIndex() + 7 <= end) {
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                // Writes lowercase hex pairs with a colon before every pair except the first.
                mac.append(i == 0 ? "" : ":").append(String.format("%02x", in.readUnsignedByte()));
            }
            WiFiMsg wifi = new WiFiMsg();
            wifi.setMac(mac.toString());
            wifi.setRssi((int) in.readByte());
            wifis.add(wifi);
        }
        WifisData wifisData = new WifisData();
        wifisData.setWiFiMsg(wifis);
        // Like readLbs, returns one WifisData even when the WiFi list is empty.
        return Collections.singletonList(wifisData);
    }
}
