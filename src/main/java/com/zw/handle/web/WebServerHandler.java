/*
 * Dispatches each message received on a web connection by its message id in handle. Depending on
 * the id, it updates local registration, subscription and peer-platform state, forwards the
 * message to the 809 service or to Kafka, writes a command to a connected device, or stores it
 * through RedisCacheUtil. The private helpers below are called only from the switch in handle and
 * reuse the same injected managers, so state changed by one case is what later cases and other
 * components read. Untyped payloads are converted by serializing message.getData() to a JSON
 * string and parsing that string into the target class.
 */
package com.zw.handle.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.AccessPlatform;
import com.zw.common.domain.bd.BdMessage;
import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.domain.device.AbstractDevice;
import com.zw.common.domain.device.BindInfo;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.DeviceUnbound;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T809Plat;
import com.zw.common.domain.t808.ThirdPlatFormSubscribe;
import com.zw.common.domain.t808.body.version13.SetLine13;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.T809ThirdPlatFormSubscribe;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.paasenum.MessageSendTypeEnum;
import com.zw.common.queue.KafkaProducerQueue;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.component.RedisCacheUtil;
import com.zw.fegin.FeginClient;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.t808.T808ForwardedClientManager;
import com.zw.handle.t808.T808ReceiveManager;
import com.zw.protocol.t808.coder.encode.T808EnCodeBody;
import com.zw.protocol.t808.coder.encode.body.version19.EnSetLine19;
import com.zw.protocol.t809.T809Manager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton with no per-call fields, so concurrent channels share only the injected
 * managers.
 */
@Component
public class WebServerHandler {
    private Logger logger = LoggerFactory.getLogger(WebServerHandler.class);
    @Autowired
    private MsgUtil msgUtil;
    @Autowired
    private RedisCacheUtil redisCacheUtil;
    @Autowired
    private RegisterManager registerManager;
    @Autowired
    private DeviceManager deviceManager;
    @Autowired
    private WebClientManager webClientManager;
    @Autowired
    private FeginClient feginClient;
    @Autowired
    private KafkaProducerQueue kafkaMessageQueue;
    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private T808ForwardedClientManager t808ForwardedClientManager;

    /**
     * Reads the message id from the descriptor and runs exactly one switch branch; ids not listed
     * fall to the default branch and are dropped without a log or reply. Exceptions from parsing,
     * casts or the managers propagate to the caller.
     */
    public void handle(ChannelHandlerContext ctx, Message message) throws Exception {
        // The remote address string is the key for this connection, and addSubscribe and
        // removeSubscribe rebuild the same string, so entries added for a connection are removed
        // under the identical key.
        String remoteAddress = ctx.channel().remoteAddress().toString();
        registerManager.invalidateChannel(remoteAddress);
        String clientId = WebClientManager.getClientIdByAddress(remoteAddress);

        // Logs every incoming message in full, before any branch runs, including ids that are
        // later ignored.
        logger.info("{}({})平台下发消息:{}", remoteAddress, clientId, JSON.toJSONString(message));
        MsgDesc desc = message.getDesc();
        // A null id throws NullPointerException when the switch unboxes it, so no branch runs.
        Integer msgId = desc.getMsgID();
        T808Message t808Message = null;
        T809Message t809Message = null;
        T809PlatformParam t809PlatformParam = null;
        AccessPlatform accessPlatform = null;
        // Serialized once up front but used only by the 3583 branch; the other branches serialize
        // message.getData() again themselves.
        String messageData = JSON.toJSONString(message.getData());

        switch (msgId) {
            case 182:
                BdMessage bdMessage = JSON.parseObject(JSON.toJSONString(message.getData()), BdMessage.class);
                sendBdDevice(message.getDesc().getDeviceId(), bdMessage);
                break;
            case 1794:
                message.getDesc().setSendType(MessageSendTypeEnum.TO_ACTIVE_SAFETY.value);
                kafkaMessageQueue.sendToStorageMsg(message);
                break;
            case 3075:
                // The local server action runs before the message is forwarded through
                // feginClient, so a failure in startT809Server stops the forward.
                t809Manager.startT809Server(desc.getT809PlatId());
                feginClient.sendMessageTo809(message);
                break;
            case 3076:
                ThirdPlatForm thirdPlatForm = JSON.parseObject(JSON.toJSONString(message.getData()), ThirdPlatForm.class);
                t808ForwardedClientManager.addThridPlatMap(thirdPlatForm);
                break;
            case 3077:
                ThirdPlatFormSubscribe addThirdPlatFormSubscribe = JSON.parseObject(JSON.toJSONString(message.getData()), ThirdPlatFormSubscribe.class);
                transmitDeviceAdd(addThirdPlatFormSubscribe);
                break;
            case 3079:
                // The payload's string form becomes the key for this connection's channel in
                // webClientManager.
                webClientManager.putChannel(message.getData().toString(), ctx.channel());
                break;
            case 3080:
                addSubscribe(message, ctx);
                break;
            case 3083:
                // Two-stage parse: the payload becomes a T809Message, and only its msgBody is
                // parsed into the parameters that are stored locally and then forwarded.
                t809Message = JSON.parseObject(JSON.toJSONString(message.getData()), T809Message.class);
                t809PlatformParam = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), T809PlatformParam.class);
                t809Manager.putT809PlatformParam(t809PlatformParam);
                feginClient.sendMessageTo809(message);
                break;
            case 3084:
                t809Message = JSON.parseObject(JSON.toJSONString(message.getData()), T809Message.class);
                T809ThirdPlatFormSubscribe t809ThirdPlatFormSubscribe = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), T809ThirdPlatFormSubscribe.class);
                t809Manager.subscribe(t809ThirdPlatFormSubscribe);
                break;
            case 3327:
                BindInfo boundBind = JSON.parseObject(JSON.toJSONString(message.getData()), BindInfo.class);
                deviceBinding(boundBind);
                break;
            case 3331:
                t809Manager.endT809Server(desc.getT809PlatId());
                feginClient.sendMessageTo809(message);
                break;
            case 3332:
                t808ForwardedClientManager.removeThridPlatMap(message.getData().toString());
                break;
            case 3333:
                ThirdPlatFormSubscribe removeThirdPlatFormSubscribe = JSON.parseObject(JSON.toJSONString(message.getData()), ThirdPlatFormSubscribe.class);
                transmitDeviceDel(removeThirdPlatFormSubscribe);
                break;
            case 3336:
                removeSubscribe(message, ctx);
                break;
            case 3337:
                // Removes the device whose id is the payload's string form; the true flag is
                // passed through unchanged to removeByDeviceId.
                deviceManager.removeByDeviceId(message.getData().toString(), true);
                break;
            case 3339:
                t809Manager.removeT809PlatformParam(desc.getT809PlatId());
                feginClient.sendMessageTo809(message);
                break;
            case 3340:
                t809Message = JSON.parseObject(JSON.toJSONString(message.getData()), T809Message.class);
                t809Manager.removeSubscribe(JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), T809ThirdPlatFormSubscribe.class));
                break;
            case 3583:
                DeviceUnbound deviceUnbound = JSON.parseObject(messageData, DeviceUnbound.class);
                registerManager.removeRegisteredDevice(deviceUnbound.getIdentification(), deviceUnbound.getDeviceType());
                break;
            case 3841:
                // The payload must be an Integer or the cast throws ClassCastException, after
                // which the status broadcast below does not happen.
                t809Manager.setInvalidFilter(desc.getT809PlatId(), (Integer) message.getData());
                // Every web client receives the refreshed 809 status for this platform after the
                // filter change.
                webClientManager.sendMsgToAll(msgUtil.getT809StatusMsg(desc.getT809PlatId()));
                break;
            case 4094:
                registerManager.clearUnregisteredDevice();
                break;
            case 4095:
                registerManager.initMonitorInfo();
                break;
            case 4097:
                t809Manager.startT809Main(desc.getT809PlatId());
                feginClient.sendMessageTo809(message);
                break;
            case 4099:
                t809Manager.close809Main(desc.getT809PlatId());
                feginClient.sendMessageTo809(message);
                break;
            case 4104:
            case 4864:
            case 5120:
            case 5376:
            case 5888:
            case 6144:
            case 6146:
            case 7168:
            case 81920:
                // These ids share one path: forward to the 809 service, then broadcast the
                // platform's current status to all web clients.
                feginClient.sendMessageTo809(message);
                webClientManager.sendMsgToAll(msgUtil.getT809StatusMsg(desc.getT809PlatId()));
                break;
            case 4608:
            case 5632:
                kafkaMessageQueue.sendToT809Msg(message);
                break;
            case 8362:
                accessPlatform = JSON.parseObject(JSON.toJSONString(message.getData()), AccessPlatform.class);
                // Only status 1 adds the peer IP; other values fall through doing nothing, and a
                // null status throws while unboxing.
                if (accessPlatform.getStatus() == 1) {
                    T808ReceiveManager.addPeerPlatform(accessPlatform.getIp());
                }
                break;
            case 8379:
                accessPlatform = JSON.parseObject(JSON.toJSONString(message.getData()), AccessPlatform.class);
                T808ReceiveManager.removePeerPlatform(accessPlatform.getIp());
                break;
            // 808 commands forwarded to the device
            case 33027:
            case 33028:
            case 33029:
            case 33030:
            case 33031:
            case 33032:
            case 33281:
            case 33282:
            case 33283:
            case 33284:
            case 33288:
            case 33536:
            case 33537:
            case 33538:
            case 33539:
            case 33540:
            case 33792:
            case 33793:
            case 34048:
            case 34304:
            case 34305:
            case 34306:
            case 34307:
            case 34308:
            case 34309:
            case 34311:
            case 34312:
            case 34560:
            case 34561:
            case 34562:
            case 34817:
            case 34818:
            case 34819:
            case 34820:
            case 34821:
            case 35072:
            case 36368:
            case 36369:
            case 36370:
            case 36384:
            case 36385:
            case 36386:
            case 36867:
            case 37121:
            case 37122:
            case 37125:
            case 37377:
            case 37378:
            case 37381:
            case 37382:
            case 37383:
            case 37384:
            case 37391:
            case 37400:
            case 37473:
            case 37474:
            case 37633:
            case 37634:
            case 37635:
            case 37636:
            case 37637:
            case 37638:
            case 38146:
            case 38148:
            case 38150:
            case 38151:
            case 38152:
            case 38662:
            case 38672:
                // The target device is looked up by desc.getDeviceId(), not by the mobile in the
                // parsed 808 header.
                t808Message = JSON.parseObject(JSON.toJSONString(message.getData()), T808Message.class);
                sendDevice(message.getDesc().getDeviceId(), t808Message);
                break;
            case 34310:
                t808Message = JSON.parseObject(JSON.toJSONString(message.getData()), T808Message.class);
                // Lists the platforms tied to the header's mobile; with none, the branch skips the
                // forwarding block and only sends to the device.
                List<T809Plat> t809PlatList = t809Manager.t809CheckProtocolType(t808Message.getMsgHead().getMobile(), 0);
                if (t809PlatList.size() > 0) {
                    AbstractDevice abstractDevice = deviceManager.getDeviceById(message.getDesc().getDeviceId());
                    // With a matching platform but no known device, the branch breaks before
                    // sendDevice, so the command reaches neither the platforms nor the device.
                    if (abstractDevice == null) {
                        break;
                    }
                    MainVehicleInfo info = new MainVehicleInfo();
                    info.setVehicleNo(abstractDevice.getMonitorName());
                    info.setVehicleColor(abstractDevice.getPlateColor());
                    info.setDataType(4622);
                    // The body is re-parsed as SetLine13 and encoded with EnSetLine19, yielding
                    // the raw bytes carried inside the 809 payload.
                    T808EnCodeBody t808EnCodeBody = new EnSetLine19(JSON.parseObject(JSON.toJSONString(t808Message.getMsgBody()), SetLine13.class));
                    ByteBuf byteBuf = t808EnCodeBody.getBuf();
                    // Copies the readable bytes out of the encoder's buffer; for example, a body
                    // of 40 readable bytes gives a 40-byte array and a data length of 40.
                    byte[] bytes = new byte[byteBuf.readableBytes()];
                    byteBuf.readBytes(bytes);
                    JSONObject line = new JSONObject();
                    line.put("data", bytes);
                    info.setData(line);
                    info.setDataLength(bytes.length);
                    // forward the encoded line to every platform using the 2019 protocol
                    for (T809Plat t809Plat : t809PlatList) {
                        // Only platforms whose type get2019ProtocolType accepts receive the line;
                        // others in the list are skipped.
                        if (T809ConstantUtil.get2019ProtocolType(t809Plat.getType())) {
                            // The same Message object is reused for each platform, overwriting its
                            // data, id and platform id before each Kafka send. After the loop it
                            // no longer holds the 808 data, which is why sendDevice below uses the
                            // local t808Message.
                            t809Message = msgUtil.getT809Message(4608, info);
                            message.setData(t809Message);
                            message.getDesc().setMsgID(4608);
                            message.getDesc().setT809PlatId(t809Plat.getPlatId());
                            kafkaMessageQueue.sendToT809Msg(message);
                        }
                    }
                    bytes = null;
                    // Releases the encoder's buffer after every platform has been handled, once
                    // per branch run.
                    ReferenceCountUtil.release(byteBuf);
                }
                sendDevice(message.getDesc().getDeviceId(), t808Message);
                break;
            case 52479:
                // The payload must be a JSON array of bindings; both the old and the new
                // identification-and-type pair of each entry are passed to invaliedUnregistered.
                List<BindInfo> bindInfoList = JSON.parseArray(JSON.toJSONString(message.getData()), BindInfo.class);
                for (BindInfo bindInfo : bindInfoList) {
                    registerManager.invaliedUnregistered(bindInfo.getOldIdentification(), bindInfo.getOldDeviceType());
                    registerManager.invaliedUnregistered(bindInfo.getIdentification(), bindInfo.getDeviceType());
                }
                break;
            ///处理主动安全消息
            case 11047434:
            case 11047448:
            case 11047449:
            case 11047450:
                t808Message = JSON.parseObject(JSON.toJSONString(message.getData()), T808Message.class);
                // Both the ASO group and the F3 group below go to addStandbyMessage, each tagged
                // with its own RedisCacheUtil type constant.
                redisCacheUtil.addStandbyMessage(t808Message, RedisCacheUtil.STANDBY_TYPE_ASO);
                break;
            case 15958275:
            case 15958530:
                t808Message = JSON.parseObject(JSON.toJSONString(message.getData()), T808Message.class);
                redisCacheUtil.addStandbyMessage(t808Message, RedisCacheUtil.STANDBY_TYPE_F3);
                break;
            default:
                break;
        }
    }

    /**
     * 设备绑定
     *
     * @param bindInfo
     */
    private void deviceBinding(BindInfo bindInfo) {
        // Objects.equals treats two nulls as equal. When identification or device type changes,
        // both the old and the new registration are removed; for example, old "A"/1 and new "B"/1
        // removes both pairs, while "A"/1 to "A"/1 removes neither.
        if (!Objects.equals(bindInfo.getOldIdentification(), bindInfo.getIdentification()) || !Objects.equals(bindInfo.getOldDeviceType(), bindInfo.getDeviceType())) {
            registerManager.removeRegisteredDevice(bindInfo.getOldIdentification(), bindInfo.getOldDeviceType());
            registerManager.removeRegisteredDevice(bindInfo.getIdentification(), bindInfo.getDeviceType());
        }
        // Runs in every case, changed or not, before the device and registration are refreshed
        // from the new binding's monitor info.
        registerManager.invaliedUnregistered(bindInfo.getIdentification(), bindInfo.getDeviceType());

        // The device record is updated before the registered-device entry, both keyed by the new
        // identification.
        deviceManager.updateDevice(bindInfo.getIdentification(), bindInfo.getMonitorInfo());
        registerManager.putRegisteredDevice(bindInfo.getIdentification(), bindInfo.getMonitorInfo());
    }


    /**
     * 订阅转发
     *
     * @param thirdPlatFormSubscribe
     */
    private void transmitDeviceAdd(ThirdPlatFormSubscribe thirdPlatFormSubscribe) {
        t808ForwardedClientManager.subscribe(thirdPlatFormSubscribe.getPlatId(), thirdPlatFormSubscribe.getIdentifications());
    }

    /**
     * 删除订阅转发
     *
     * @param thirdPlatFormSubscribe
     */
    private void transmitDeviceDel(ThirdPlatFormSubscribe thirdPlatFormSubscribe) {
        // Removal goes through cancelSubscribe with the same platform id and identifications that
        // were used to add.
        t808ForwardedClientManager.cancelSubscribe(thirdPlatFormSubscribe.getPlatId(), thirdPlatFormSubscribe.getIdentifications());
    }


    /**
     * Writes the command to the device found by id, then optionally to a second device derived
     * from the header mobile. Either write happens only when that device exists and has a channel;
     * otherwise it is skipped without notice.
     */
    private void sendDevice(String deviceId, T808Message t808Message) {
        AbstractDevice abstractDevice = deviceManager.getDeviceById(deviceId);
        if (Objects.nonNull(abstractDevice) && Objects.nonNull(abstractDevice.getChannel())) {
            abstractDevice.writeAndFlush(t808Message);
        }
        // The second delivery happens only when deviceManager.isYuTongEnable() is true.
        if (!deviceManager.isYuTongEnable()) {
            return;
        }
        // The alternate identity is the header mobile with "9" prepended, for example
        // "13800000000" becomes "913800000000", looked up with the same device type among online
        // devices.
        String tempMobile = "9" + t808Message.getMsgHead().getMobile();
        abstractDevice = deviceManager.getOnlineDeviecByIdentAndType(tempMobile, t808Message.getMsgHead().getDeviceType());
        if (Objects.nonNull(abstractDevice) && Objects.nonNull(abstractDevice.getChannel())) {
            // The clone, not the parsed message, gets the prefixed mobile and is written to the
            // second device.
            T808Message tempYuTong = t808Message.clone();
            tempYuTong.getMsgHead().setMobile(tempMobile);
            abstractDevice.writeAndFlush(tempYuTong);
        }

    }

    /**
     * Writes a BdMessage to the device with the given id; a missing device or one without a
     * channel makes it return without sending.
     */
    private void sendBdDevice(String deviceId, BdMessage bdMessage) {
        AbstractDevice abstractDevice = deviceManager.getDeviceById(deviceId);
        if (abstractDevice == null || abstractDevice.getChannel() == null) {
            return;
        }
        abstractDevice.writeAndFlush(bdMessage);
    }

    /**
     * 添加监听客户端
     *
     * @param msg
     * @param ctx
     */
    private void addSubscribe(Message msg, ChannelHandlerContext ctx) {
        // The payload must be a JSON array of strings; any other type throws ClassCastException.
        // Each element is registered as a subscription for this connection's remote address.
        JSONArray info = (JSONArray) msg.getData();
        String remoteAddress = ctx.channel().remoteAddress().toString();
        for (Object key : info) {
            webClientManager.addSubscription((String) key, remoteAddress);
        }
    }

    /**
     * 移除监听客户端
     *
     * @param msg
     * @param ctx
     */
    private void removeSubscribe(Message msg, ChannelHandlerContext ctx) {
        // Mirror of addSubscribe: the same array format, with each element removed for this
        // connection's remote address, so keys must match those added earlier.
        JSONArray info = (JSONArray) msg.getData();
        String remoteAddress = ctx.channel().remoteAddress().toString();
        for (Object key : info) {
            webClientManager.removeSubscription((String) key, remoteAddress);
        }
    }
}
