/*
 * A Netty handler shared across connections for decoded KksMsg frames. A login frame (0x01)
 * creates and registers an OnlineDevice, and later frames are ignored unless the channel already
 * has a device. Heartbeats and alarm frames get a 10-byte reply. GPS frames map straight to
 * T808GpsInfo, while cell-only frames are resolved through GouldUtil. Each result that has a
 * latitude goes on through WebClientManager. Idle reads and pipeline exceptions close the channel,
 * and DeviceManager is told of activation and inactivity.
 */
package com.zw.handle.kks;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.kks.EnclosureAlarm;
import com.zw.common.domain.kks.KksMsg;
import com.zw.common.domain.message.LocationInfo;
import com.zw.common.domain.message.LocationInfoUtil;
import com.zw.common.domain.t808.body.LbsMsg;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.domain.t808.body.f3.LbsData;
import com.zw.common.utils.ConstantUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.gould.GouldUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebClientManager;
import com.zw.protocol.kks.coder.factory.KksTotalDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// 康凯斯(有线"6"/EV25"9")业务处理: 登录、心跳应答, GPS/报警/LBS进入位置处理
@Component
@ChannelHandler.Sharable
public class KksMsgHandler extends SimpleChannelInboundHandler<KksMsg> {
    private Logger log = LoggerFactory.getLogger(KksMsgHandler.class);
    private static final String TITLE = "康凯斯";

    @Autowired
    private DeviceManager deviceManager;
    @Autowired
    private RegisterManager registerManager;
    @Autowired
    private WebClientManager webClientManager;
    @Autowired
    private MsgUtil msgUtil;
    @Autowired
    private GouldUtil gouldUtil;

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        deviceManager.channelActive(TITLE, ctx.channel());
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, KksMsg msg) {
        // Any protocol type other than 6 is labelled EV25 in the logs.
        String title = "6".equals(String.valueOf(msg.getProtocolType())) ? "康凯斯-有线" : "康凯斯-EV25";
        registerManager.invalidateChannel(ctx.channel().remoteAddress().toString());
        // Exceptions from every branch are logged with their stack and never reach
        // exceptionCaught, so a bad frame leaves the connection open.
        try {
            if (msg.getMsgId() == 0x01) {
                login(ctx, msg, title);
                return;
            }
            // Non-login frames from a channel with no online device are dropped without closing
            // the channel.
            OnlineDevice device = deviceManager.getDeviceByChannel(ctx.channel());
            if (Objects.isNull(device)) {
                return;
            }
            T808GpsInfo gps;
            switch (msg.getMsgId()) {
                case 0x13:
                    log.debug("[{}-{}]心跳:{}", title, device.getIdentification(), msg.getBody());
                    ack(ctx, msg, device);
                    return;
                // Plain GPS frames get no reply and carry no alarm.
                case 0x12:
                case 0x22:
                    gps = toGps(msg.getBody());
                    gps.setAlarm(0L);
                    break;
                // The reply goes out before parsing, so it is sent even if the body fails to
                // convert. The body must be an EnclosureAlarm, because it is cast to read the
                // alarm type.
                case 0x26:
                case 0x27:
                    ack(ctx, msg, device);
                    gps = toGps(msg.getBody());
                    gps.setAlarm(alarm(((EnclosureAlarm) msg.getBody()).getAlarm()));
                    break;
                // The alarm's single serving cell is wrapped as one LbsData so GouldUtil can
                // resolve it like a cell report.
                case 0x19:
                    ack(ctx, msg, device);
                    EnclosureAlarm alarm = (EnclosureAlarm) msg.getBody();
                    LbsMsg cell = new LbsMsg();
                    cell.setMCC(alarm.getMcc());
                    cell.setMNC(alarm.getMnc());
                    cell.setLAC(alarm.getLac());
                    cell.setCI(alarm.getCellId());
                    cell.setRSSI(alarm.getGsmSignal());
                    LbsData lbsData = new LbsData();
                    lbsData.setLbsMsg(Collections.singletonList(cell));
                    gps = lbsGps(device, lbsData, alarm.getTime());
                    gps.setAlarm(alarm(alarm.getAlarm()));
                    break;
                // The time comes from the first cell entry, so an empty cell list throws and is
                // logged. These frames get no reply.
                case 0x28:
                    LbsData data = (LbsData) msg.getBody();
                    gps = lbsGps(device, data, data.getLbsMsg().get(0).getTime());
                    gps.setAlarm(0L);
                    break;
                default:
                    return;
            }
            // The frame's serial number goes into the outgoing message header.
            position(device, gps, msg.getMsgSn());
        } catch (Exception ex) {
            log.error("{}业务处理异常:{}", title, ex.getMessage(), ex);
        }
    }

    /**
     * The body is a JSONObject that holds imei and version. The reply is sent only after the
     * device goes online, so a terminal rejected by clickDevice gets no answer and its channel is
     * closed.
     */
    private void login(ChannelHandlerContext ctx, KksMsg msg, String title) {
        JSONObject login = (JSONObject) msg.getBody();
        String imei = login.getString("imei");
        OnlineDevice device = new OnlineDevice();
        device.setDeviceType(String.valueOf(msg.getProtocolType()));
        device.setChannel(ctx.channel());
        device.setIdentification(imei);
        device.setAuth(true);
        device.setVersion(login.getInteger("version"));
        if (registerManager.clickDevice(title, device, imei, ctx.channel())) {
            return;
        }
        deviceManager.addOnline(device);
        log.info("[{}-{}]终端{}登录", title, ctx.channel().remoteAddress(), imei);
        ack(ctx, msg, device);
    }

    /**
     * Round-trips the body through JSON to copy same-named fields. The satellite count is copied
     * by hand because the body calls it satelliteNumber.
     */
    private T808GpsInfo toGps(Object body) {
        JSONObject json = (JSONObject) JSON.toJSON(body);
        T808GpsInfo gps = json.toJavaObject(T808GpsInfo.class);
        gps.setSatellitesNumber(json.getInteger("satelliteNumber"));
        return gps;
    }

    // 无GPS时由基站经高德定位, 定位成功视为已定位(808状态位bit1)
    private T808GpsInfo lbsGps(OnlineDevice device, LbsData lbsData, String time) {
        T808GpsInfo gps = new T808GpsInfo();
        gps.setTime(time);
        gps.setStatus(0L);
        gps.setLbsData(Collections.singletonList(lbsData));
        gouldUtil.lbsWifiToPosition(device, gps);
        if (Objects.nonNull(gps.getLatitude())) {
            gps.setStatus(2L);
            gps.setOriginalLatitude(gps.getLatitude());
            gps.setOriginalLongitude(gps.getLongitude());
        }
        return gps;
    }

    /**
     * This drop covers failed cell lookups too. The monitor passed on is null when no binding is
     * cached.
     */
    private void position(OnlineDevice device, T808GpsInfo gps, int msgSn) throws Exception {
        if (Objects.isNull(gps.getLatitude())) {
            log.info("[康凯斯-{}]无有效位置，不处理", device.getIdentification());
            return;
        }
        LocationInfo position = LocationInfoUtil.getT808Location(gps, registerManager.getRegisteredMonitor(device));
        webClientManager.sendLocationToWeb(device, LocationInfoUtil.T808GpsInfoToStrom(position, gps), msgUtil.getGpsMsgHead(msgSn));
    }

    // 报警类型转808报警位: 1 SOS -> 紧急报警, 2 断电 -> 主电源掉电, 4/5 进出围栏 -> 进出区域, 6 超速 -> 超速报警
    private long alarm(int type) {
        switch (type) {
            case 1:
                return 1L;
            case 2:
                return 1L << 8;
            case 4:
            case 5:
                return 1L << 20;
            case 6:
                return 1L << 1;
            default:
                return 0L;
        }
    }

    // 服务器应答: 7878 05 协议号 序列号 CRC 0D0A
    private void ack(ChannelHandlerContext ctx, KksMsg msg, OnlineDevice device) {
        ByteBuf buf = Unpooled.buffer(10);
        buf.writeShort(0x7878).writeByte(5).writeByte(msg.getMsgId()).writeShort(msg.getMsgSn());
        buf.writeShort(KksTotalDecoder.crc(buf, 2, 4)).writeShort(0x0D0A);
        // The hex text is taken before writeAndFlush, which hands the buffer to Netty to release
        // after writing.
        deviceManager.saveInstruct(msg.getMsgId(), msg.getProtocolType(), 1, device, ConverUtil.getHexBuf(buf));
        ctx.writeAndFlush(buf);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        deviceManager.removeByChannel(TITLE, ctx.channel());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Only reader idleness closes the channel, after which channelInactive removes the device.
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
            ctx.channel().close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ConstantUtil.linkErrorColse(TITLE, ctx.channel().toString(), cause);
        ctx.channel().close();
    }
}
