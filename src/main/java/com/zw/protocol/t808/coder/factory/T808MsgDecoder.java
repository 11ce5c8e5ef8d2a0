/*
 * Turns one received JT/T808 frame into a T808Message. The head is parsed first. A blank mobile or
 * a bad length ends decoding, and each checked message is reported through messageToSocket.
 * Unsplit bodies go straight to the subclass's getBodyById. Split ones go through getBodyBySub,
 * which gathers sub-packages in SubPackageDataManager, decodes the joined body once complete and
 * sends a reissue request for missing packages. Both setters must be called before the first
 * decode, since decode uses both managers without a null check. The input buffer is released in
 * the finally block on every path.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.device.t808.SubPackageData;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.ReissueSubpackage;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.RegisterManager;
import com.zw.handle.t808.SubPackageDataManager;
import com.zw.handle.t808.T808ForwardedClientManager;
import com.zw.handle.web.WebSocketManager;
import com.zw.pcommon.PublicVariable;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class T808MsgDecoder extends T808CheckDecoder {
    private Logger log = LoggerFactory.getLogger(T808MsgDecoder.class);
    private T808ForwardedClientManager t808ForwardedClientManager;// 808转发客户端
    private SubPackageDataManager subPackageDataManager;
    private JttProtocolTypeEnum protocolType;

    public T808MsgDecoder(RegisterManager registerManager, JttProtocolTypeEnum protocolType) {
        super(registerManager);
        this.protocolType = protocolType;
    }

    public T808MsgDecoder setT808ForwardedClientManager(T808ForwardedClientManager t808ForwardedClientManager) {
        this.t808ForwardedClientManager = t808ForwardedClientManager;
        return this;
    }

    public T808MsgDecoder setSubPackageDataManager(SubPackageDataManager subPackageDataManager) {
        this.subPackageDataManager = subPackageDataManager;
        return this;
    }


    @Override
    protected Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx) {
        // A null buffer yields no message and nothing is reported or released.
        if (in == null) {
            return null;
        }
        DeCodeHead head = null;
        OnlineDevice device = null;
        try {
            head = new DeCodeHead(in, protocolType);
            log.info("[{}]T808Decode:{}|{}", ctx.channel().remoteAddress(), head.getProtocolType().getName(), ConverUtil.getHexBytes(original));
            // A blank mobile ends decoding silently: there is nothing to look the device up by, so
            // there is no report, no saved record and no close.
            if (StringUtils.isBlank(head.getMobile())) {
                return null;
            }
            // 校验包长度
            if (!head.isValidity()) {
                // The device has not been looked up yet, so this report uses a placeholder built
                // from the head.
                messageToSocket(device, head, "消息长度异常", original);
                return null;
            }
            // Boxed so it can be passed to checkAllowReceive before being unboxed for getBodyById.
            Integer msgId = head.getMsgID();
            // 设备是否已注册设备信息
            device = registerManager.getDeviceManager().getOnlineDeviecByIdentAndType(head.getMobile(), head.getDeviceType());
            // 接收数据源范围判断
            if (!PublicVariable.checkAllowReceive(device, msgId)) {
                // A refused source is reported and its channel closed, so no further data arrives
                // on that connection.
                messageToSocket(device, head, "系统拒绝接收数据", original);
                ctx.channel().close();
                return null;
            }
            // Accepted messages are also pushed and saved, marked as normal, before any body
            // decoding, so a later body failure still leaves this record.
            messageToSocket(device, head, "正常", original);
            AbstractDeCodeBody body = null;
            // 无分包内容、直接解析
            if (head.getPackageSum() == 0) {
                // A package sum of 0 means the message is not split, so the body is decoded from
                // the same buffer the head was read from.
                body = getBodyById(msgId, in, head, original, head.getProtocolType());
            } else {//分包数据,需分包处理
                // May return null while sub-packages are still missing, or after a reissue request
                // was sent.
                body = this.getBodyBySub(in, head, ctx.channel());
            }
            //判断是否转发单独处理808数据
            t808ForwardedClientManager.sendMsg(head.getMobile(), head.getDeviceType(), original, ctx.channel());
            // The head is always returned, so a sub-package that does not complete its set still
            // reaches the next handler as a head-only message. The raw bytes of every sub-package
            // were already forwarded above.
            T808Message msg = new T808Message();
            msg.setMsgHead(head);
            if (Objects.nonNull(body)) {
                // Runs before the body is taken. The finally block then releases in only if its
                // count is still above zero.
                body.discardBuf(in);//业务调用完成后释放Buf
                msg.setMsgBody(body.getBody());
            }
            return msg;
        } catch (NegativeArraySizeException ex) {
            // Raised when a length read from the message gives a negative array size. Logged as a
            // protocol mismatch without a stack trace.
            log.error("T808-[{}]消息与协议不符({}):{}", protocolName(head), ctx.channel().remoteAddress().toString(), ConverUtil.getHexBytes(original));
            return null;
        } catch (Exception ex) {
            // Netty's buffer bounds errors name readerIndex and writerIndex in their text.
            // Matching on that logs an overrun as a protocol mismatch rather than an illegal
            // message with a stack trace.
            if (ex != null && StringUtils.isNotBlank(ex.getMessage()) && ex.getMessage().contains("readerIndex") && ex.getMessage().contains("writerIndex")) {
                log.error("T808-[{}]消息与协议不符({}):{}", protocolName(head), ctx.channel().remoteAddress().toString(), ConverUtil.getHexBytes(original));
                return null;
            }
            // Every failure returns null, so a bad frame is dropped and the channel stays open.
            log.error("T808-[{}]接入非法消息:{};异常信息:{}", protocolName(head), ConverUtil.getHexBytes(original), ex.getMessage(), ex);
            return null;
        } finally {
            //释放内存
            if (in != null && in.refCnt() > 0) {
                // The refCnt check skips release when the count is already zero, as it would be if
                // the buffer was freed earlier.
                ReferenceCountUtil.release(in);
            }
        }
    }

    // A head cut short fails in DeCodeHead's constructor, leaving head null: the port's type names it.
    private String protocolName(DeCodeHead head) {
        return (Objects.isNull(head) ? protocolType : head.getProtocolType()).getName();
    }

    /**
     * A null device is replaced by a placeholder carrying the head's mobile and device type, so the
     * web socket push and the saved record still have an identifier.
     */
    private void messageToSocket(OnlineDevice device, T808MsgHead head, String errMsg, byte[] original) {
        if (Objects.isNull(device)) {
            device = new OnlineDevice();
            device.setDeviceNumber("");
            device.setSimcardNumber(head.getMobile());
            device.setIdentification(head.getMobile());
            device.setDeviceType(head.getDeviceType());
            device.setMonitorName("");
        }
        //将当前的device和比对结果返回给webSocket
        WebSocketManager.sendMsgToSocket(device, "T808Decode: (" + errMsg + ")", ConverUtil.getHexBytes(original));
        //解析有效消息保存
        registerManager.getDeviceManager().saveDecodeInstruct(head, device, ConverUtil.getHexBytes(original));
    }

    /**
     * 根据指令消息ID获取消息解码对象
     *
     * @param msgId    消息ID
     * @param in       数据流
     * @param head     基础消息
     * @param original 原始消息
     * @return
     */
    protected abstract AbstractDeCodeBody getBodyById(int msgId, ByteBuf in, DeCodeHead head, byte[] original, JttProtocolTypeEnum protocolType);

    /**
     * 处理808分包数据
     *
     * @param in
     * @param head
     * @param channel
     * @return
     */
    private AbstractDeCodeBody getBodyBySub(ByteBuf in, DeCodeHead head, Channel channel) {
        // The key groups sub-packages by mobile, device type, message ID and package sum. The
        // first packet seen for a key creates the entry, whatever its number. Completion is
        // checked when packet number packageSum arrives, or any packet that leaves none missing.
        ByteBuf temp = null;
        byte[] original = null;
        ByteBuf bodyBuf = null;
        try {
            int packageSum = head.getPackageSum();
            int packageNo = head.getPackageNO();
            int msgId = head.getMsgID();
            StringBuilder packageKey = new StringBuilder();
            packageKey.append(head.getMobile()).append("_");
            packageKey.append(head.getDeviceType()).append("_");
            // Message ID and package sum are appended as decimal ints. For example, mobile M, type
            // T, ID 0x0801 and sum 3 give "M_T_2049_3".
            packageKey.append(msgId).append("_").append(packageSum);
            SubPackageData data = subPackageDataManager.getData(packageKey.toString());
            if (Objects.isNull(data)) {
                data = new SubPackageData(packageSum);
                data.addT808(in, head);
                // The first packet's number and serial go with the new entry. Nothing can be
                // decoded yet, so null is returned.
                subPackageDataManager.put(packageKey.toString(), data, packageNo, head.getMsgSN());
                return null;
            }
            data.addT808(in, head);
            // A packet other than the last-numbered one waits while others are missing. The code
            // below runs only for packet number packageSum, or once no reissue IDs remain.
            if (packageSum != packageNo && !data.getReissueIds().isEmpty()) {
                return null;
            }
            //获取完整的包
            // A non-null buffer means reassembly succeeded. Otherwise the missing packages are
            // requested below.
            bodyBuf = data.getBuff();
            if (Objects.nonNull(bodyBuf)) {
                int bodySize = bodyBuf.readableBytes();
                original = CoderUtil.getBytes(bodyBuf, bodySize);
                // Sized for the joined body plus the two bytes appended below.
                temp = channel.alloc().buffer(bodySize + 2);// body+校验码
                temp.writeBytes(original);
                // 末尾补2字节：0xff7e
                temp.writeShort(0xff7e);
                // The entry is dropped before body decoding, so a decode failure does not leave a
                // finished set behind.
                subPackageDataManager.remove(packageKey.toString());
                // temp is released in the finally block as soon as this returns, so the decoded
                // body must not keep reading from it afterwards.
                return getBodyById(msgId, temp, head, original, head.getProtocolType());
            }

            // 分包业务 消息流水号计算
            int initial_msgSN = head.getMsgSN();
            // 非第一包时反推首包流水号
            if (packageNo != 1) {
                // Serials wrap at 65536. For example, packet 3 carrying serial 1 gives 1 - 3 + 1 =
                // -1, so the first packet's serial is taken as 65535.
                initial_msgSN = initial_msgSN - packageNo + 1 < 0 ? (initial_msgSN - packageNo + 1 + 65536) : (initial_msgSN - packageNo + 1);
            }

            // 获取初始T808消息流水号
            int tempMsgSn = subPackageDataManager.getSubPackageInitMsgSn(packageKey.toString());
            // A stored serial other than 0 wins over the computed one. A stored 0 counts as none.
            initial_msgSN = tempMsgSn == 0 ? initial_msgSN : tempMsgSn;
            // Reached when the last-numbered packet arrives and some packages are still missing.
            // It asks the device for them, and the set stays stored.
            reissueSubpackage(initial_msgSN, data, head, channel);
            return null;
        } finally {
            if (Objects.nonNull(temp) && temp.refCnt() > 0) {
                ReferenceCountUtil.release(temp);
            }
            if (Objects.nonNull(bodyBuf) && bodyBuf.refCnt() > 0) {
                ReferenceCountUtil.release(bodyBuf);
            }
            if (Objects.nonNull(original)) {
                ReferenceCountUtil.release(original);
            }
        }
    }

    /**
     * 补包
     *
     * @param initialMsgSn 起始包的流水号
     * @param data         包所属数据对象
     */
    private void reissueSubpackage(int initialMsgSn, SubPackageData data, DeCodeHead deCodeHead, Channel channel) {
        List<Integer> reissueIds = data.getReissueIds();
        // With no missing IDs, nothing is sent.
        if (reissueIds == null || reissueIds.size() == 0) {
            return;
        }
        T808Message msg = new T808Message();
        T808MsgHead head = new T808MsgHead();
        // The reissue request ID is 0x8003. A split 0x0E10 message gets 0x8E10 instead.
        head.setMsgID(0x8003);// 补传分包请求
        if (deCodeHead.getMsgID() == 0x0E10) {
            head.setMsgID(0x8E10);
        }

        head.setMobile(deCodeHead.getMobile());
        head.setDeviceType(deCodeHead.getDeviceType());
        // The request reuses the serial of the packet that triggered it.
        head.setMsgSN(deCodeHead.getMsgSN());
        msg.setMsgHead(head);
        ReissueSubpackage subpackage = new ReissueSubpackage();
        subpackage.setInitialMsgSN(initialMsgSn);
        subpackage.setReissueIDs(reissueIds);
        // The count always equals the length of the ID list sent.
        subpackage.setSum(reissueIds.size());
        msg.setMsgBody(subpackage);
        // Goes out through the channel pipeline, so the outbound encoder frames it like any other
        // T808Message.
        channel.writeAndFlush(msg);
    }
}
