/*
 * Parses an 808 header in wire order into the inherited T808MsgHead fields, then checks that the
 * declared body length matches the bytes left. The attribute word drives the parse: its 2019 bit
 * switches the protocol type and the mobile length, and its subpackage bit adds two more fields.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.JttProtocolTypeEnum;

import io.netty.buffer.ByteBuf;

// 808消息头解码: 消息ID|属性|[2019版本号]|手机号BCD(2019为10字节)|流水号|[分包总数|包序号]
public class DeCodeHead extends T808MsgHead {
    private boolean validity;

    public DeCodeHead(ByteBuf in, JttProtocolTypeEnum protocolType) {
        setMsgID(in.readUnsignedShort());
        int attr = in.readUnsignedShort();
        // The low 10 bits of the attribute word are the body length; e.g. attr 0x4025 gives 37,
        // with the 2019 bit set.
        setBodySize(attr & 0x03FF);
        // 属性第14位为2019版本标识
        if ((attr & 0x4000) != 0) {
            // Only RECV_2013 maps to RECV_2019, and every other incoming type becomes BASE_2019.
            // The version byte is read only in this branch.
            protocolType = protocolType == JttProtocolTypeEnum.RECV_2013 ? JttProtocolTypeEnum.RECV_2019 : JttProtocolTypeEnum.BASE_2019;
            setVersion(in.readUnsignedByte());
        }
        setProtocolType(protocolType);
        setDeviceType(protocolType.getType());
        // 去掉补位的前导0
        setMobile(AbstractDeCodeBody.readBcd(in, protocolType.getVersion() == 2019 ? 10 : 6).replaceFirst("^0+(?=.)", ""));
        setMsgSN(in.readUnsignedShort());
        // Bit 13 marks a subpackaged message; the total and the index are read only then and stay
        // unset otherwise.
        if ((attr & 0x2000) != 0) {
            setPackageSum(in.readUnsignedShort());
            setPackageNO(in.readUnsignedShort());
        }
        // 剩余为消息体+校验码+结束符
        validity = in.readableBytes() - 2 == getBodySize();
    }

    public boolean isValidity() {
        return validity;
    }
}
