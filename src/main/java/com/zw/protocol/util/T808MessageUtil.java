/*
 * Business handling of decoded 808 terminal messages; each method is called with the channel, the
 * message and the OnlineDevice already resolved for it. Registration only replies: result 0 with
 * an auth code when a monitor is bound, 4 otherwise. Authentication is the one path here that puts
 * a device online, by adding an OnlineDevice to DeviceManager. Later handlers look up the bound
 * MonitorInfo through RegisterManager and fan the data out: positions go to web clients and, for
 * subscribed platforms, to the 809 forwarding queue; file-upload results go to
 * ProgressInformWorker; other messages go to web subscribers or Kafka storage. Replies are written
 * straight to the channel or through T808Util.commonAck.
 */
package com.zw.protocol.util;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.message.LocationInfoUtil;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.T809Plat;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.queue.KafkaProducerQueue;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T808Util;
import com.zw.component.RedisCacheUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebClientManager;
import com.zw.protocol.t809.T809Manager;
import com.zw.queue.T809FeginQueue;
import com.zw.worker.ProgressInformWorker;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// 808终端消息业务处理
@Component
public class T808MessageUtil {
    private static final Logger log = LoggerFactory.getLogger(T808MessageUtil.class);

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private WebClientManager webClientManager;

    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private RedisCacheUtil redisCacheUtil;

    @Autowired
    private T809Manager t809Manager;

    @Autowired
    private T809FeginQueue t809FeginQueue;

    @Autowired
    private KafkaProducerQueue kafkaProducerQueue;

    public void printLog(String protocolTitle, T808Message msg, Integer msgId, OnlineDevice device) {
        // The message ID is logged in hex without padding, so 512 appears as 0x200. A null device
        // is logged as not online.
        log.info("{}-收到消息:{}|0x{}|{}", protocolTitle, msg.getMsgHead().getMobile(), Integer.toHexString(msgId),
                Objects.isNull(device) ? "未上线" : device.getMonitorName());
    }

    // 应有消息体却未解出(分包未收齐)，不再处理；收到的分包逐包通用应答
    public boolean checkNullBody(T808Message msg, OnlineDevice device, ChannelHandlerContext ctx) {
        T808MsgHead head = msg.getMsgHead();
        int msgId = head.getMsgID();
        // Returns false, meaning the caller keeps processing, when a body was decoded or the ID is
        // 0x0002, 0x0003 or 0x0004, which are handled without a body. Any other message with a
        // null body is dropped.
        if (Objects.nonNull(msg.getMsgBody()) || msgId == 0x0002 || msgId == 0x0003 || msgId == 0x0004) {
            return false;
        }
        // A packet count above zero marks one sub-packet of a message that is not yet complete.
        // Without this check such a packet would get no ack at all.
        if (head.getPackageSum() > 0) {
            T808Util.commonAck(ctx.channel(), head, 0);
        }
        log.debug("{}:0x{}消息体为空", head.getMobile(), Integer.toHexString(msgId));
        return true;
    }

    // 终端注册: 已绑定应答0+鉴权码，未绑定应答4
    public OnlineDevice register(ChannelHandlerContext ctx, T808Message msg) {
        T808MsgHead head = msg.getMsgHead();
        MonitorInfo monitorInfo = registerManager.getRegisteredMonitor(head.getMobile(), head.getDeviceType());
        if (Objects.isNull(monitorInfo)) {
            log.info("终端注册:{}|{},平台无绑定关系", head.getMobile(), head.getDeviceType());
            // Result 4 carries a null auth code, and the connection is left open.
            deviceRegisterAck(4, head, ctx.channel(), null);
        } else {
            deviceRegisterAck(0, head, ctx.channel(), authCode(head));
        }
        // Registration adds nothing online, so this returns whatever DeviceManager already holds
        // for this mobile and type.
        return deviceManager.getOnlineDeviecByIdentAndType(head.getMobile(), head.getDeviceType());
    }

    public void registerRecv(ChannelHandlerContext ctx, T808Message msg) {
        register(ctx, msg);
    }

    public void deviceRegisterAck(int result, T808MsgHead head, Channel channel, String authCode) {
        JSONObject ack = new JSONObject();
        // msgSNACK echoes the terminal's own serial number so it can match this reply to its
        // request.
        ack.put("msgSNACK", head.getMsgSN());
        ack.put("result", result);
        ack.put("authCode", authCode);
        channel.writeAndFlush(createMessage(0x8100, head.getMobile(), head.getDeviceType(), ack));
    }

    // 鉴权码为终端手机号(注册时下发)
    private static String authCode(T808MsgHead head) {
        // Because the code is just the head's mobile, authDevice can check it without storing
        // anything: a terminal with mobile X must send exactly X as its auth body.
        return head.getMobile();
    }

    // 终端鉴权: 鉴权码正确则上线并应答0，否则应答1(isClose时关闭通道)；同一通道已鉴权上线的(第三方接入)直接应答0
    public OnlineDevice authDevice(ChannelHandlerContext ctx, T808Message msg, OnlineDevice device, boolean isClose) {
        T808MsgHead head = msg.getMsgHead();
        Channel channel = ctx.channel();
        // The channel is compared by reference. A device already authenticated on this very
        // connection is accepted again without a code check, while the same device on another
        // connection goes through the full check.
        boolean authed = Objects.nonNull(device) && device.isAuth() && device.getChannel() == channel;
        if (authed) {
            T808Util.commonAck(channel, head, 0);
            return device;
        }
        // Objects.equals makes a null body a mismatch rather than an exception.
        if (!Objects.equals(msg.getMsgBody(), authCode(head))) {
            log.info("终端鉴权:{}|{},鉴权码错误:{}", head.getMobile(), head.getDeviceType(), msg.getMsgBody());
            return authFail(channel, head, isClose);
        }
        OnlineDevice online = new OnlineDevice();
        online.setIdentification(head.getMobile());
        online.setSimcardNumber(head.getMobile());
        online.setDeviceType(head.getDeviceType());
        online.setChannel(channel);
        online.setAuth(true);
        // A false return is treated as no binding. The new OnlineDevice is then discarded and the
        // caller receives null.
        if (!deviceManager.addOnline(online)) {
            log.info("终端鉴权:{}|{},上线失败(未绑定)", head.getMobile(), head.getDeviceType());
            return authFail(channel, head, isClose);
        }
        T808Util.commonAck(channel, head, 0);
        return online;
    }

    private OnlineDevice authFail(Channel channel, T808MsgHead head, boolean isClose) {
        // Result 1 is sent before any close, and the null return tells the caller that no device
        // is online.
        T808Util.commonAck(channel, head, 1);
        if (isClose) {
            channel.close();
        }
        return null;
    }

    // 终端注销: 应答后下线(不再记心跳)
    public void logout(Channel channel, OnlineDevice device, T808Message msg, boolean isClose) {
        T808Util.commonAck(channel, msg.getMsgHead(), 0);
        if (Objects.nonNull(device)) {
            // The device is removed from the cache and marked unauthenticated. After this,
            // deviceHeart ignores it, and the same-channel shortcut in authDevice no longer
            // applies.
            deviceManager.removeCache(device);
            device.setAuth(false);
        }
        if (isClose) {
            channel.close();
        }
    }

    // 非位置消息: 尚无状态的监控对象记为心跳未定位
    public void deviceHeart(Integer msgId, OnlineDevice device, Channel channel) {
        // Only authenticated devices with a bound monitor count; all others are ignored silently.
        if (Objects.isNull(device) || !device.isAuth() || Objects.isNull(device.getMonitorId())) {
            return;
        }
        // The status key is the monitor ID plus "-vehiclestatus", for example m1-vehiclestatus.
        // Once DeviceManager reports any status, this heartbeat writes nothing, so it never
        // replaces a located status.
        if (Objects.isNull(deviceManager.getMonitorStatus(device.getMonitorId() + "-vehiclestatus"))) {
            redisCacheUtil.updateHeartNoLocate(registerManager.getRegisteredMonitor(device), device.getDeviceType());
        }
    }

    // 位置(0x0200/0x0201/0x0704): 推送、状态、存储；订阅了809平台的车辆转发809
    @SuppressWarnings("unchecked")
    public void t808LocationHandle(T808Message msg, OnlineDevice device, ChannelHandlerContext ctx) {
        T808MsgHead head = msg.getMsgHead();
        MonitorInfo monitorInfo = registerManager.getRegisteredMonitor(device);
        Object body = msg.getMsgBody();
        // A List body is handled point by point; any other body is cast to a single T808GpsInfo.
        // For example, a batch of three points runs the loop three times.
        List<T808GpsInfo> gpsList = body instanceof List ? (List<T808GpsInfo>) body : Collections.singletonList((T808GpsInfo) body);
        for (T808GpsInfo gpsInfo : gpsList) {
            LocationStromInfo stromInfo = LocationInfoUtil.T808GpsInfoToStrom(LocationInfoUtil.getT808Location(gpsInfo, monitorInfo), gpsInfo);
            webClientManager.sendLocationToWeb(device, stromInfo, head);
            // Subscribed platforms are looked up per point from the mobile and the monitor type.
            // Only a non-empty list forwards the point, and the point carries that list with it.
            List<T809Plat> platList = t809Manager.t809CheckProtocolType(head.getMobile(), monitorInfo.getMonitorType());
            if (!platList.isEmpty()) {
                gpsInfo.setT809PlatList(platList);
                // The forwarded message reuses the terminal's head, so its ID and serial travel
                // with each point.
                t809FeginQueue.sendMsg(msgUtil.getMsg(createMessage(head, gpsInfo), monitorInfo));
            }
        }
        // 位置查询应答(0x0201)无需平台应答
        if (head.getMsgID() != 0x0201) {
            // The ack follows the whole batch, so a multi-point upload gets a single reply.
            T808Util.commonAck(ctx.channel(), head, 0);
        }
    }

    // 通用消息: 推送给订阅2_消息ID_设备ID的web端，isAck时通用应答(心跳总是应答)
    public void currencyHandle(T808Message msg, OnlineDevice device, boolean isAck, ChannelHandlerContext ctx) {
        T808MsgHead head = msg.getMsgHead();
        MonitorInfo monitorInfo = registerManager.getRegisteredMonitor(device);
        // device must be non-null here, because its device ID selects the web subscribers.
        webClientManager.sendStatusMsgToWeb(msgUtil.getMsg(msg, monitorInfo), device.getDeviceId());
        if (head.getMsgID() == 0x1206) {
            // 0x1206 is also queued for ProgressInformWorker, which reads its raw byte body on its
            // own thread.
            ProgressInformWorker.putMsg(msg, monitorInfo);
        }
        // The ack is sent only after the web push and the queueing.
        if (isAck || head.getMsgID() == 0x0002) {
            T808Util.commonAck(ctx.channel(), head, 0);
        }
    }

    // 多媒体数据上传应答0x8800
    public void multimediaAck(OnlineDevice device, T808Message msg, Channel channel) {
        T808MsgHead head = msg.getMsgHead();
        // The body must already be a JSONObject holding mediaId; the reply only echoes that ID.
        JSONObject body = (JSONObject) msg.getMsgBody();
        JSONObject ack = new JSONObject();
        ack.put("mediaId", body.get("mediaId"));
        channel.writeAndFlush(createMessage(0x8800, head.getMobile(), head.getDeviceType(), ack));
    }

    public void messageToStorage(T808Message msg, OnlineDevice device, Channel channel) {
        // The message is sent to Kafka storage with its monitor, then acked with result 0.
        kafkaProducerQueue.sendToStorageMsg(msgUtil.getMsg(msg, registerManager.getRegisteredMonitor(device)));
        T808Util.commonAck(channel, msg.getMsgHead(), 0);
    }

    // 查询服务器时间应答0x8004(UTC)
    public void serverTimeReq(Channel channel, OnlineDevice device, T808Message msg) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // pattern yields twelve digits, two each for year through second, in UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        T808MsgHead head = msg.getMsgHead();
        channel.writeAndFlush(createMessage(0x8004, head.getMobile(), head.getDeviceType(), format.format(new Date())));
    }

    public void DeviceCommonAck(OnlineDevice device, T808MsgHead head, int result) {
        // Replies on the device's stored channel, not on whichever channel the message arrived.
        T808Util.commonAck(device.getChannel(), head, result);
    }

    // GPS时间过旧时下发位置信息查询(0x8201)，令终端重新上报位置
    public T808Message createLbsTimingMessage(OnlineDevice device) {
        // The query has no body; the caller sends the returned message itself.
        return createMessage(0x8201, device.getSimcardNumber(), device.getDeviceType(), null);
    }

    private static T808Message createMessage(int msgId, String mobile, String deviceType, Object body) {
        T808MsgHead head = new T808MsgHead();
        head.setMsgID(msgId);
        // Every reply built here uses serial 0 rather than a running counter.
        head.setMsgSN(0);
        head.setMobile(mobile);
        head.setDeviceType(deviceType);
        return createMessage(head, body);
    }

    private static T808Message createMessage(T808MsgHead head, Object body) {
        T808Message message = new T808Message();
        message.setMsgHead(head);
        message.setMsgBody(body);
        return message;
    }
}
