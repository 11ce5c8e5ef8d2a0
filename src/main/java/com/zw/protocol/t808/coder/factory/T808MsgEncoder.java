/*
 * Writes outbound data to the channel. Byte arrays pass through as they are. A T808Message gets
 * its effective protocol type: a 2013 port switches to 2019 when the head's device type says so.
 * Its device is found, and the body is turned by the subclass's convertBodyById into an encoder,
 * framed with the head and written. Bodies of 1012 (0x03F4) bytes or more are split into numbered
 * sub-packages, each framed separately. Every frame is logged, pushed to the web socket when the
 * device is watched, and saved through deviceManager. Errors are logged, never rethrown.
 */
package com.zw.protocol.t808.coder.factory;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.RmVideoMsg;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.common.utils.JttProtocolTypeEnumUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.web.WebSocketManager;
import com.zw.protocol.t808.coder.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class T808MsgEncoder extends MessageToByteEncoder<Object> {
    private static final Logger log = LoggerFactory.getLogger(T808MsgEncoder.class);
    protected JttProtocolTypeEnum protocolType;
    protected DeviceManager deviceManager;
    /**
     * When true, the body's protocol version comes from the head's own device type rather than
     * from the found device.
     */
    private boolean recvFlag;

    public T808MsgEncoder(JttProtocolTypeEnum protocolType, DeviceManager deviceManager, boolean recvFlag) {
        this.protocolType = protocolType;
        this.deviceManager = deviceManager;
        this.recvFlag = recvFlag;
    }

    @Override
    protected void encode(ChannelHandlerContext context, Object object, ByteBuf buf) throws Exception {
        if (object instanceof byte[]) {
            buf.writeBytes((byte[]) object);
            return;
        }
        T808Message message = null;
        try {
            // An object that is neither byte[] nor T808Message fails this cast while message is
            // still null, so the catch drops it silently.
            message = (T808Message) object;
            int msgId = message.getMsgHead().getMsgID();
            String deviceType = message.getMsgHead().getDeviceType();
            String mobile = message.getMsgHead().getMobile();
            JttProtocolTypeEnum realProtocolType = protocolType;
            // 判断是否为接收数据源类型、若车台为808新版本协议，接受数据源类型保持不变
            switch (protocolType) {
                case BASE_2013:
                case OLD_F3_2013:
                    if (Objects.equals(deviceType, JttProtocolTypeEnum.BASE_2019.getType())) {
                        realProtocolType = JttProtocolTypeEnum.BASE_2019;
                    }
                    break;
                case RECV_2013:
                    if (Objects.equals(deviceType, JttProtocolTypeEnum.RECV_2019.getType())) {
                        realProtocolType = JttProtocolTypeEnum.RECV_2019;
                    }
                    break;
            }
            // Looked up before the receive-type override below, which replaces this result for
            // receive protocol types.
            OnlineDevice device = deviceManager.getDeviceByChannel(context.channel());
            // 若为接收数据源类型、且分配设备直连编码
            switch (realProtocolType) {
                case RECV_2013:
                case RECV_2019:
                    // For receive types, the device is looked up by mobile and device type instead
                    // of by channel.
                    device = deviceManager.getOnlineDeviecByIdentAndType(mobile, deviceType);
                    break;
            }
            // realProtocolType was already chosen from the original head type. This overwrite only
            // affects the protocol version set on the body below and the saved head.
            if (Objects.nonNull(device) && !recvFlag) {
                deviceType = device.getDeviceType();// 当前设备版本
                message.getMsgHead().setDeviceType(deviceType);
            }
            // 远程视频
            if (msgId == 0x0C01) {
                byte[] bytes = ((RmVideoMsg) message.getMsgBody()).getMsg();
                buf.writeBytes(bytes);
                ReferenceCountUtil.release(bytes);
                return;
            }
            T808EnCodeBody enCodeBody = convertBodyById(message.getMsgBody(), msgId, realProtocolType);
            message.getMsgHead().setProtocolType(realProtocolType);
            if (Objects.nonNull(enCodeBody)) {
                // The version follows deviceType, which by this point is the device's type unless
                // recvFlag is set or no device was found.
                enCodeBody.setProtocolVersion(JttProtocolTypeEnumUtil.getDeviceVersionByDeviceType(deviceType));
            }

            writeOutMsg(enCodeBody, message, buf, context.channel(), device, realProtocolType);
        } catch (Exception ex) {
            if (Objects.isNull(message)) {
                return;
            }
            // Failures are logged with the message as JSON; nothing is written for it.
            log.error("[{}]T808Encode异常:{}|{}", context.channel().remoteAddress().toString(), JSON.toJSONString(message), ex.getMessage(), ex);
        }
    }

    /**
     * 根据消息数据写出
     *
     * @param enCodeBody
     * @param message
     * @param buf
     */
    private void writeOutMsg(T808EnCodeBody enCodeBody, T808Message message, ByteBuf buf, Channel channel, OnlineDevice device, JttProtocolTypeEnum protocolType) {
        boolean webSocketFlag = false;
        T808MsgHead msgHead = message.getMsgHead();
        if (Objects.nonNull(device)) {
            msgHead.setDeviceType(device.getDeviceType());
            // A null or 0 serial takes the device's serial. Without a device it stays as set.
            if (Objects.isNull(msgHead.getMsgSN()) || msgHead.getMsgSN() == 0) {
                msgHead.setMsgSN(device.getMsgSn());
            }
            // Only a found device can enable the web socket push.
            webSocketFlag = WebSocketManager.checkDevice(device.getDeviceNumber(), device.getSimcardNumber(), device.getMonitorName());
        }
        if (Objects.isNull(enCodeBody)) {
            // No body encoder means a head-only frame.
            ByteBuf msgBuf = T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(msgHead), null);
            //写信息，输出日志
            writeToDevice(buf, msgBuf, webSocketFlag, msgHead, device, channel, protocolType);
        } else {
            ByteBuf body = null;
            byte[] bytes = null;
            try {
                body = enCodeBody.getBuf();
                // A body encoder that yields no buffer writes nothing.
                if (Objects.isNull(body)) {
                    return;
                }
                //消息内容小于分包长度
                if (body.readableBytes() < 0x03F4) {
                    msgHead.setBodySize(body.readableBytes());
                    ByteBuf msgBuf = T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(msgHead), body);
                    //写信息，输出日志
                    writeToDevice(buf, msgBuf, webSocketFlag, msgHead, device, channel, protocolType);
                } else {
                    // Rounds up. For example, 2100 bytes give 2 + 1 = 3 packets of 1012, 1012 and
                    // 76 bytes, while 2024 bytes give exactly 2.
                    int sum = (body.readableBytes() / 0x03F4 + (body.readableBytes() % 0x03F4 == 0 ? 0 : 1));
                    int msgSn = msgHead.getMsgSN() == null ? 0 : msgHead.getMsgSN();
                    for (int i = 0; i < sum; i++) {
                        if (i != sum - 1) {
                            bytes = new byte[0x03F4];
                        } else {
                            // The last chunk takes whatever remains readable, which the count
                            // above keeps between 1 and 1012 bytes.
                            bytes = new byte[body.readableBytes()];
                        }
                        body.readBytes(bytes);
                        //若包内流水号为0，则此处消息流水使用设备的消息流水自增
                        if (device != null && msgSn <= 0) {
                            msgHead.setMsgSN(device.getMsgSn());
                        } else {
                            msgHead.setMsgSN(msgSn + i);
                        }
                        msgHead.setBodySize(bytes.length);
                        msgHead.setPackageNO(i + 1);
                        msgHead.setPackageSum(sum);
                        // Each chunk is copied into its own buffer so the head can be framed
                        // around it.
                        ByteBuf enBody = Unpooled.buffer(bytes.length);
                        enBody.writeBytes(bytes);
                        ByteBuf msgBuf = T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(msgHead), enBody);
                        //写信息，输出日志
                        writeToDevice(buf, msgBuf, webSocketFlag, msgHead, device, channel, protocolType);
                    }
                }
            } catch (Exception ex) {
                log.error("[{}]T808Encode异常:{}|{}", channel.remoteAddress().toString(), JSON.toJSONString(message), ex.getMessage(), ex);
            } finally {
                // The body buffer is released here on every path, including after a failed chunk.
                if (Objects.nonNull(body) && body.refCnt() > 0) {
                    ReferenceCountUtil.release(body);
                }
                if (Objects.nonNull(bytes)) {
                    ReferenceCountUtil.release(bytes);
                }
            }
        }
    }

    /**
     * 写信息到设备
     */
    private void writeToDevice(ByteBuf buf, ByteBuf msgBuf, boolean socketFlag, T808MsgHead msgHead, OnlineDevice device, Channel channel, JttProtocolTypeEnum protocolType) {
        // Formatted before writing, since writing reads msgBuf.
        String originalStr = ConverUtil.getHexBuf(msgBuf);
        buf.writeBytes(msgBuf);
        log.info("[{}]T808Encode{}:{} ", channel.remoteAddress().toString(), protocolType.getName(), originalStr);
        // socketFlag is only true when a device was found, so device is non-null here.
        if (socketFlag) {
            WebSocketManager.sendMsgToSocket("T808Encode: ", originalStr, device.getDeviceNumber());
        }
        // Saved even when device is null.
        deviceManager.saveEncodeInstruct(msgHead, device, originalStr);
        buf.writeBytes(msgBuf);
        ReferenceCountUtil.release(msgBuf);
    }

    /**
     * 根据消息ID。编码异同消息
     *
     * @param body
     * @param msgId
     * @return
     */
    protected abstract T808EnCodeBody convertBodyById(Object body, Integer msgId, JttProtocolTypeEnum protocolType);

}
