/*
 * Finds each 809 packet between 0x5B and 0x5D and unescapes it into a new buffer. It checks the
 * minimum length and the CRC, then parses the header into a T809Message. Only login and main-link
 * vehicle messages also get a parsed body. When protType is the 2019 version, the header and
 * vehicle registration widths grow. Rejected packets are logged and dropped, and a truncated body
 * is caught as IndexOutOfBoundsException and dropped.
 */
package com.zw.protocol.t809.coder.factory;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.LocationT809Info;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.UpRegister;
import com.zw.common.utils.Recv809ProtTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 809解码：找0x5B…0x5D，反转义，CRC校验，解析数据头和数据体
public class T809DataDecoder extends ByteToMessageDecoder {
    private static final Logger log = LoggerFactory.getLogger(T809DataDecoder.class);

    private final Recv809ProtTypeEnum protType;

    public T809DataDecoder(int side, Recv809ProtTypeEnum protType) {
        this.protType = protType;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        int end = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) 0x5D);
        if (end < 0) {
            // With no end flag yet, the bytes are left in place and the decoder waits.
            return;
        }
        int start = end;
        // The scan goes back from the end flag to the nearest 0x5B, so junk or a broken packet
        // before it is skipped.
        while (start >= in.readerIndex() && in.getByte(start) != 0x5B) {
            start--;
        }
        boolean framed = start >= in.readerIndex();
        // Everything through the end flag is consumed, even when no start flag was found or the
        // packet is later rejected.
        in.readerIndex(end + 1);
        if (!framed) {
            return;
        }
        ByteBuf data = Unpooled.buffer(end - start);
        for (int i = start + 1; i < end; i++) {
            byte b = in.getByte(i);
            // 0x5A 0x01 becomes 0x5B, and 0x5A followed by any other byte becomes 0x5A. Likewise
            // 0x5E 0x01 becomes 0x5D, and 0x5E followed by any other byte becomes 0x5E. An escape
            // byte right before the end flag is kept as it is.
            if ((b == 0x5A || b == 0x5E) && i + 1 < end) {
                byte next = in.getByte(++i);
                data.writeByte(b == 0x5A ? (next == 1 ? 0x5B : 0x5A) : (next == 1 ? 0x5D : 0x5E));
            } else {
                data.writeByte(b);
            }
        }
        boolean v2019 = protType == Recv809ProtTypeEnum.T809_2019;
        int size = data.readableBytes();
        // The minimum is the 22-byte header plus the 2-byte CRC, or 30 plus 2 when the 2019
        // timestamp is present. The CRC covers all bytes before the last two and is compared with
        // them read as a big-endian value.
        if (size < (v2019 ? 32 : 24) || T809DataEncoder.crc(data.slice(0, size - 2)) != data.getUnsignedShort(size - 2)) {
            log.warn("{}-数据包校验失败，丢弃:{}", protType.getName(), ByteBufUtil.hexDump(data));
            return;
        }
        // Trimming the writer index hides the CRC from the body parsers.
        data.writerIndex(size - 2);
        try {
            out.add(decodeMessage(data, v2019));
        } catch (IndexOutOfBoundsException e) {
            log.warn("{}-数据包长度异常，丢弃:{}", protType.getName(), ByteBufUtil.hexDump(data, 0, size));
        }
    }

    /**
     * The length field is skipped without being checked against the packet, and the body parser
     * starts right after the skipped header fields.
     */
    private T809Message decodeMessage(ByteBuf data, boolean v2019) {
        T809MsgHead head = new T809MsgHead();
        data.skipBytes(4); //数据长度
        head.setMsgSN(data.readInt());
        head.setMsgID(data.readUnsignedShort());
        head.setMsgGNSSCenterID(data.readInt());
        data.skipBytes(v2019 ? 16 : 8); //版本号、加密标识、密钥, 2019版另有时间戳
        T809Message message = new T809Message();
        message.setMsgHead(head);
        message.setMsgBody(decodeBody(head.getMsgID(), data, v2019));
        return message;
    }

    /**
     * Only IDs 0x1001 and 0x1200 get a body; any other ID gives a null body.
     */
    private Object decodeBody(int msgId, ByteBuf buf, boolean v2019) {
        switch (msgId) {
            case 0x1001: //登录请求
                JSONObject login = new JSONObject();
                login.put("userId", buf.readUnsignedInt());
                login.put("password", readString(buf, 8));
                return login;
            case 0x1200: //主链路车辆动态信息交换
                return decodeVehicle(buf, v2019);
            default:
                return null;
        }
    }

    /**
     * Reads the vehicle header (21-byte plate, colour, data type and data length). It then parses
     * a slice limited to the declared length according to the data type. Unknown data types leave
     * the data unset.
     */
    private MainVehicleInfo decodeVehicle(ByteBuf buf, boolean v2019) {
        MainVehicleInfo info = new MainVehicleInfo();
        info.setVehicleNo(readString(buf, 21));
        info.setVehicleColor((int) buf.readUnsignedByte());
        info.setDataType(buf.readUnsignedShort());
        info.setDataLength((int) buf.readUnsignedInt());
        // 后续数据长度不足的包视为无效包
        if (info.getDataLength() > buf.readableBytes()) {
            // The object is returned marked invalid, with its data unset.
            info.setInvalid(true);
            return info;
        }
        // The slice bounds each sub-parser, so reading past the declared length throws
        // IndexOutOfBoundsException, which decode catches.
        ByteBuf data = buf.readSlice(info.getDataLength());
        switch (info.getDataType()) {
            case 0x1201: //上传车辆注册信息
                UpRegister register = new UpRegister();
                register.setPlatformId(readString(data, 11));
                register.setProducerId(readString(data, 11));
                // 2019 widens the model and terminal ID to 30 bytes and the SIM to 13 bytes, and
                // adds a 15-byte IMEI that is skipped.
                register.setTerminalModelType(readString(data, v2019 ? 30 : 20));
                if (v2019) {
                    data.skipBytes(15); //IMEI
                }
                register.setTerminalId(readString(data, v2019 ? 30 : 7));
                register.setTerminalSimcode(readString(data, v2019 ? 13 : 12));
                info.setData(register);
                break;
            case 0x1202: //实时上传车辆定位信息
                info.setData(readLocation(data));
                break;
            case 0x1203: //车辆定位信息自动补报
                ReGpsInfo reGpsInfo = new ReGpsInfo();
                reGpsInfo.setGnssCnt((int) data.readUnsignedByte());
                reGpsInfo.setGpsInfoList(new ArrayList<>());
                // The count is one byte, so there are at most 255 locations, and each one is
                // marked as reissued.
                for (int i = 0; i < reGpsInfo.getGnssCnt(); i++) {
                    LocationT809Info location = readLocation(data);
                    location.getGpsInfo().setReissue(1);
                    reGpsInfo.getGpsInfoList().add(location);
                }
                info.setData(reGpsInfo);
                break;
            case 0x1207: //启动车辆定位信息交换应答
            case 0x1209: //补发车辆定位信息请求
                JSONObject time = new JSONObject();
                // The start and end times are 8-byte values each.
                time.put("startTime", data.readLong());
                time.put("endTime", data.readLong());
                info.setData(time);
                break;
            default:
                break;
        }
        return info;
    }

    /**
     * Reads a 36-byte location. The fields are: encryption flag, day, month, a 2-byte year, hour,
     * minute, second, longitude and latitude in millionths of a degree, speed, a skipped second
     * speed, mileage, direction, altitude, status and alarm.
     */
    private LocationT809Info readLocation(ByteBuf buf) {
        T808GpsInfo gps = new T808GpsInfo();
        buf.skipBytes(1); //经纬度加密标识
        int day = buf.readUnsignedByte();
        int month = buf.readUnsignedByte();
        int year = buf.readUnsignedShort();
        // The time is rebuilt as yyMMddHHmmss, using year % 100, with each part zero padded to two
        // digits.
        gps.setTime(String.format("%02d%02d%02d%02d%02d%02d", year % 100, month, day, buf.readUnsignedByte(), buf.readUnsignedByte(),
                buf.readUnsignedByte()));
        // A raw value of 116397000 gives 116.397 degrees, and longitude comes before latitude
        // here.
        gps.setLongitude(buf.readUnsignedInt() / 1000000.0);
        gps.setLatitude(buf.readUnsignedInt() / 1000000.0);
        gps.setOriginalLongitude(gps.getLongitude());
        gps.setOriginalLatitude(gps.getLatitude());
        gps.setSpeed((double) buf.readUnsignedShort());
        buf.skipBytes(2); //行驶记录速度
        gps.setMileage((double) buf.readUnsignedInt());
        gps.setDirection((double) buf.readUnsignedShort());
        gps.setAltitude(buf.readUnsignedShort());
        gps.setStatus(buf.readUnsignedInt());
        gps.setAlarm(buf.readUnsignedInt());
        LocationT809Info location = new LocationT809Info();
        location.setGpsInfo(gps);
        return location;
    }

    /**
     * Reads length bytes as GBK, removes every NUL character and trims, so a plate padded with
     * zeros to 21 bytes comes back without its padding.
     */
    private static String readString(ByteBuf buf, int length) {
        return buf.readCharSequence(length, T809DataEncoder.GBK).toString().replace("\0", "").trim();
    }
}
