/*
 * Receives UDP datagrams, checks their head, terminator, length field and XOR, and builds a
 * BsjMessage from them. The message holds the id, the check byte, the pseudo-IP and the SIM number
 * rebuilt from that IP. For ids 0x80, 0x8E and 0xD6, the data is parsed into a GpsInfo with
 * coordinates, speed, status and optional cell and WiFi lists. Every device shares one UDP
 * channel. BsjHandler therefore gets a proxy context whose channel reports the datagram's sender
 * as its remote address and ignores close.
 */
package com.zw.protocol.bsj.coder.factory;

import com.zw.common.domain.bsj.BsjMessage;
import com.zw.common.domain.bsj.GpsInfo;
import com.zw.common.domain.t808.body.LbsMsg;
import com.zw.common.domain.t808.body.WiFiMsg;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.GpsDataTranslate;
import com.zw.common.utils.MathUtil;
import com.zw.handle.bsj.BsjHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 博实结UDP上行: 0x2929 | 主信令 | 包长(伪IP到0x0D) | 伪IP(4) | 数据 | 异或校验(0x2929到数据) | 0x0D
public class BsjServerHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    private Logger log = LoggerFactory.getLogger(BsjServerHandler.class);
    private BsjHandler bsjHandler;

    public BsjServerHandler(BsjHandler bsjHandler) {
        this.bsjHandler = bsjHandler;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
        ByteBuf in = packet.content();
        String txt = ConverUtil.getHexBuf(in);
        log.info("[博实结-{}] Decode:{}", packet.sender(), txt);
        int end = in.writerIndex();
        // The minimum of 11 bytes is head 2, id 1, length 2, pseudo-IP 4, check 1 and terminator
        // 1. The length field must equal the byte count after it, which is the total minus 5.
        if (in.readableBytes() < 11 || in.getUnsignedShort(0) != 0x2929 || in.getUnsignedByte(end - 1) != 0x0D
                || in.getUnsignedShort(3) != in.readableBytes() - 5 || BsjEncoder.xor(in, 0, end - 2) != in.getUnsignedByte(end - 2)) {
            log.debug("[博实结-{}]报文格式或校验错误，舍弃:{}", packet.sender(), txt);
            return;
        }
        BsjMessage msg = new BsjMessage();
        msg.setMsgID(in.getUnsignedByte(2));
        // The check byte is kept because BsjEncoder writes it back into the reply.
        msg.setMsgCheck(in.getUnsignedByte(end - 2));
        in.readerIndex(5);
        byte[] ip = CoderUtil.getBytes(in, 4);
        msg.setSimIp((ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF));
        msg.setTempSimNum(simNumber(ip));
        // The data starts after the pseudo-IP at index 9 and stops before the check and
        // terminator, so its length is end - 11. The slice shares bytes with the packet.
        ByteBuf data = in.slice(9, end - 11);
        // Only 0x85 carries a sub-signalling byte as its first data byte; any other id, or empty
        // data, gives 0.
        msg.setSubSignallingId(msg.getMsgID() == 0x85 && data.isReadable() ? (int) data.getUnsignedByte(0) : 0);
        if (msg.getMsgID() == 0x80 || msg.getMsgID() == 0x8E || msg.getMsgID() == 0xD6) {
            msg.setMsgBody(gpsInfo(data, msg.getMsgID() == 0x8E));
        }
        bsjHandler.handle(peer(ctx, packet.sender()), msg, packet);
    }

    // 伪IP还原卡号: 四字节最高位依次组成卡号第2、3位减30的值, 其余7位各为两位十进制数.
    // 如 13512345678 -> 12.162.56.206
    private String simNumber(byte[] ip) {
        StringBuilder sim = new StringBuilder();
        int high = 0;
        for (byte b : ip) {
            high = (high << 1) | ((b & 0x80) >> 7);
            sim.append(String.format("%02d", b & 0x7F));
        }
        return "1" + (30 + high) + sim;
    }

    // 时间BCD6 | 纬度BCD4(dddmmmmm, 分*1000) | 经度BCD4 | 速度BCD2 | 方向BCD2 | 天线(bit7 GPS定位) | 状态(bit0 ACC, bit1定位)
    // 0x80/0xD6其后可带一个基站; 0x8E其后为基站数+基站, WiFi数+WiFi(MAC6, 信号1).
    // 基站: MCC2 | MNC1 | LAC2 | CI4 | 信号1
    private GpsInfo gpsInfo(ByteBuf in, boolean many) {
        GpsInfo info = new GpsInfo();
        info.setTime(bcd(in, 6));
        // Each BCD field is read as decimal text, in which degree() takes the first three digits
        // as degrees and the rest as thousandths of minutes.
        double latitude = degree(bcd(in, 4));
        double longitude = degree(bcd(in, 4));
        info.setOriginalLatitude(MathUtil.formatLatLonDouble(latitude));
        info.setOriginalLongitude(MathUtil.formatLatLonDouble(longitude));
        // The values are scaled to millionths of a degree, the same form that DeGpsInfo passes to
        // GpsDataTranslate.transform.
        Double[] array = GpsDataTranslate.transform((long) (latitude * 1000000), (long) (longitude * 1000000));
        info.setLatitude(array[0]);
        info.setLongitude(array[1]);
        info.setSpeed(Double.valueOf(bcd(in, 2)));
        info.setDirection(Double.valueOf(bcd(in, 2)));
        info.setAntenna(CoderUtil.getByte(in));
        info.setStatus(CoderUtil.getByte(in));
        if (!many) {
            // A single trailing cell needs 10 bytes (2+1+2+4+1), so anything shorter means no
            // cell.
            info.setSingleLBS(in.readableBytes() >= 10 ? cells(in, 1) : null);
            return info;
        }
        // The cell count byte comes first and the WiFi count byte comes after all the cells, so
        // the reads must stay in this order.
        info.setManyLBS(cells(in, CoderUtil.getByte(in)));
        List<WiFiMsg> wifis = new ArrayList<>();
        for (int i = CoderUtil.getByte(in); i > 0; i--) {
            WiFiMsg wifi = new WiFiMsg();
            wifi.setMac(macText(CoderUtil.getBytes(in, 6)));
            wifi.setRssi((int) in.readByte());
            wifis.add(wifi);
        }
        // An empty list is stored as null, the same as cells() does for cells.
        info.setWifis(wifis.isEmpty() ? null : wifis);
        return info;
    }

    private List<LbsMsg> cells(ByteBuf in, int count) {
        List<LbsMsg> cells = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            LbsMsg cell = new LbsMsg();
            cell.setMCC(CoderUtil.getShort(in));
            cell.setMNC(CoderUtil.getByte(in));
            cell.setLAC(CoderUtil.getShort(in));
            cell.setCI(CoderUtil.getInt(in).intValue());
            cell.setRSSI(CoderUtil.getByte(in));
            cells.add(cell);
        }
        return cells.isEmpty() ? null : cells;
    }

    private static String macText(byte[] mac) {
        // The lookahead skips the last pair, so a 12-digit hex string becomes six colon-separated
        // pairs with no trailing colon.
        return ConverUtil.getHexBytes(mac).replaceAll("(..)(?!$)", "$1:");
    }

    private static String bcd(ByteBuf in, int length) {
        return ConverUtil.getHexBytes(CoderUtil.getBytes(in, length));
    }

    private static double degree(String bcd) {
        // "02230500" gives 22 + 30500 / 1000 / 60, which is about 22.508333 degrees.
        return Integer.parseInt(bcd.substring(0, 3)) + Integer.parseInt(bcd.substring(3)) / 1000.0 / 60;
    }

    // 共享UDP通道按发送方的视图: remoteAddress为发送方地址(在线管理按地址), close不关闭共享通道
    private static ChannelHandlerContext peer(ChannelHandlerContext ctx, InetSocketAddress sender) {
        // Each datagram gets fresh proxies. On the channel proxy, remoteAddress returns the sender
        // and close returns an already-succeeded future without closing anything. Every other call
        // goes to the real channel. The context proxy only swaps channel() and delegates
        // everything else to the real context.
        Channel channel = ctx.channel();
        Channel peer = (Channel) Proxy.newProxyInstance(DatagramChannel.class.getClassLoader(), new Class[] {DatagramChannel.class},
                (proxy, method, args) -> "remoteAddress".equals(method.getName()) ? sender
                        : "close".equals(method.getName()) ? channel.newSucceededFuture() : method.invoke(channel, args));
        return (ChannelHandlerContext) Proxy.newProxyInstance(ChannelHandlerContext.class.getClassLoader(),
                new Class[] {ChannelHandlerContext.class},
                (proxy, method, args) -> "channel".equals(method.getName()) ? peer : method.invoke(ctx, args));
    }
}
