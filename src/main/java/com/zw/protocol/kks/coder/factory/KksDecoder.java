/*
 * Decodes one framed message from a device into a KksMsg: the length field is checked first, then
 * a one-byte message id chooses a body decoder, and a two-byte serial number is read last.
 * DeviceManager supplies the channel-to-device lookup, the registration check and instruction
 * logging, and WebSocketManager is sent the message text for devices it is watching. On every path
 * shown, the decoder releases the incoming buffer itself and returns null for dropped messages.
 */
package com.zw.protocol.kks.coder.factory;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.kks.KksMsg;
import com.zw.handle.DeviceManager;
import com.zw.handle.web.WebSocketManager;
import com.zw.protocol.kks.coder.decode.DeGps;
import com.zw.protocol.kks.coder.decode.DeHeart;
import com.zw.protocol.kks.coder.decode.DeLbsMsg;
import com.zw.protocol.kks.coder.decode.DeLogin;
import com.zw.protocol.kks.coder.decode.DeMultipleEnclosureAlarm;
import com.zw.protocol.kks.coder.decode.DeSingleEnclosureAlarm;
import com.zw.protocol.kks.coder.decode.DeSingleEnclosureLbsAlarm;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KksDecoder extends KksTotalDecoder{

    private Logger log = LoggerFactory.getLogger(KksDecoder.class);

    private DeviceManager deviceManager;

    /**
     * Chooses the log label: the value 6 picks the first label and any other value picks the
     * second. It is also copied onto every KksMsg this decoder builds.
     */
    private Integer protocolType;


    public KksDecoder(DeviceManager deviceManager, Integer protocolType, boolean checkValidity) {
        super(checkValidity);
        this.deviceManager = deviceManager;
        this.protocolType = protocolType;
    }

    @Override
    protected Object decode(ByteBuf in, ChannelHandlerContext ctx, Integer lenType, String txt) throws ParseException {

        String msgType ="6".equals(String.valueOf(protocolType)) ? "康凯斯-有线" : "康凯斯-EV25";

        //日志输出
        log.info("[{}-{}] Decode:{} ", msgType, ctx.channel().remoteAddress(),txt);

        //校验长度的正确性
        if (!validation(in,lenType)) {
            // validation has already read the length field, so the reader index now sits on the
            // message id.
            log.debug("{}-[{}]消息长度不匹配，此条消息将被舍弃", msgType, ctx.channel().remoteAddress().toString());
            // The buffer is released here because returning null means no later handler receives
            // it.
            in.release();
            return null;
        }

        //将所有数据封装为一个实例
        KksMsg msg = new KksMsg();
        //读取消息类型
        Integer msgId = in.readByte()&0xff;
        //判断该设备是否在设备管理已注册
        OnlineDevice device = deviceManager.getDeviceByChannel(ctx.channel());

        //若为未注册设备发送的非登陆报文直接关闭连接
        if (msgId.intValue() != 1 && !deviceManager.checkChanel(ctx.channel())) {
            // Only id 1 is accepted from a channel that DeviceManager has not registered, so a
            // login is the only message a new connection can send; anything else closes the
            // connection.
            log.debug("{}-非法连接的非法消息，不予处理，并断开连接", msgType);
            ctx.channel().close();
            in.release();
            return null;
        }
        // device is null for a login on a channel that is not yet registered, so the websocket
        // push is skipped, but the message is still logged through saveInstruct.
        if(device != null){
            //将消息记录，推送至webSocket
            if(WebSocketManager.checkDevice(device.getDeviceNumber(),null,null)){
                WebSocketManager.sendMsgToSocket(msgType +"-Decode:{}",txt,device.getDeviceNumber());
            }
        }

        //设备指令记录
        deviceManager.saveInstruct(msgId, protocolType, 0, device, txt);

        //协议类型
        msg.setProtocolType(protocolType);
        //信息id
        msg.setMsgId(msgId);
        //根据消息类型进行不同的解析方法
        Object result = null;
        // Ids 18 and 34 share the GPS decoder. Ids with no case (for example 2) leave the body
        // null, yet a KksMsg is still returned.
        switch (msgId){
            case 1 : result = new DeLogin().decode(in);break;
            case 19 :result = new DeHeart().decode(in);break;
            case 18 :
            case 34 :
                result = new DeGps().decode(in);break;
            case 39 :result = new DeMultipleEnclosureAlarm().decode(in);break;
            case 38 :result = new DeSingleEnclosureAlarm().decode(in);break;
            case 25  :result = new DeSingleEnclosureLbsAlarm().decode(in);break;
            case 40  :
                // Id 40 needs the registered device's version, so an unregistered channel gets a
                // null body and only a debug log.
                if(deviceManager.getDeviceByChannel(ctx.channel()) != null){
                    result = new DeLbsMsg().decode(in,device.getVersion());
                }else{
                    log.debug("[{}]此设备未经平台注册，无法得知LBS信息",ctx.channel().remoteAddress());
                }
                break;
            default: break;
        }
        // The serial number comes from the two bytes at the reader index after the body decoder
        // has run, so each body decoder must consume exactly its body.
        msg.setBody(result);
        //设置流水号
        msg.setMsgSn(in.readShort()&0xFFFF);
        //释放资源
        in.release();

        return msg;
    }

    /**
     * 校验报文长度
     * @param in
     * @param lenType
     * @return
     */
    private boolean validation(ByteBuf in,Integer lenType){
        // Reading the length field moves the reader index past it. lenType 1 means a one-byte
        // field; any other value means two bytes. Example: with lenType 1, a length byte of 15 and
        // 13 bytes left, 15 == 13 + 2 passes; with 14 bytes left the check fails and the message
        // is dropped.
        int len = 0;
        //若为长度改变标识，长度则为一个字节，否则为两个字节
        if(lenType == 1){
            len = in.readByte() & 0xFF;
        }else{
            len = in.readShort() & 0xFFFF;
        }
        //长度值应等于剩余可读字节数加2
        return len == in.readableBytes() + 2;
    }
}
