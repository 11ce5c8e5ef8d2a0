/*
 * Builds an outbound 809 packet. The body is encoded into its own buffer first so its length is
 * known. Header, body and CRC are then written into a second buffer. That buffer is copied to the
 * output with escaping, between 0x5B and 0x5D. With protType 2019 the header carries an 8-byte
 * timestamp in seconds.
 */
package com.zw.protocol.t809.coder.factory;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.body.BranchConnectionAck;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.utils.Recv809ProtTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Objects;

// 809编码：数据头+数据体+CRC，转义后加0x5B/0x5D
public class T809DataEncoder extends MessageToByteEncoder<T809Message> {

    /**
     * This charset is also used by the decoder's string reader.
     */
    static final Charset GBK = Charset.forName("GBK");

    private final Recv809ProtTypeEnum protType;

    public T809DataEncoder(int side, Recv809ProtTypeEnum protType) {
        this.protType = protType;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, T809Message msg, ByteBuf out) {
        boolean v2019 = protType == Recv809ProtTypeEnum.T809_2019;
        T809MsgHead head = msg.getMsgHead();
        ByteBuf body = Unpooled.buffer();
        encodeBody(head.getMsgID(), msg.getMsgBody(), body, v2019);
        ByteBuf data = Unpooled.buffer();
        // The total packet length before escaping is the header (22 bytes, or 30 with the
        // timestamp) plus the body, plus the CRC and both flags. A 5-byte login reply therefore
        // gives 22+5+4 = 31.
        data.writeInt((v2019 ? 30 : 22) + body.readableBytes() + 4);
        data.writeInt(head.getMsgSN());
        data.writeShort(head.getMsgID());
        data.writeInt(head.getMsgGNSSCenterID());
        // The version bytes 1, 0, 0 are followed by an encryption flag of 0 and a 4-byte key of 0.
        data.writeBytes(new byte[] {1, 0, 0});
        data.writeByte(0);
        data.writeInt(0);
        if (v2019) {
            data.writeLong(System.currentTimeMillis() / 1000);
        }
        data.writeBytes(body);
        // The CRC covers the length field through the end of the body and is appended as a
        // big-endian 2-byte value.
        data.writeShort(crc(data));
        out.writeByte(0x5B);
        while (data.isReadable()) {
            int b = data.readUnsignedByte();
            // 0x5B and 0x5A become 0x5A 0x01 and 0x5A 0x02, and 0x5D and 0x5E become 0x5E 0x01 and
            // 0x5E 0x02. This is the reverse of the decoder's mapping.
            if (b == 0x5B || b == 0x5A) {
                out.writeByte(0x5A).writeByte(b == 0x5B ? 1 : 2);
            } else if (b == 0x5D || b == 0x5E) {
                out.writeByte(0x5E).writeByte(b == 0x5D ? 1 : 2);
            } else {
                out.writeByte(b);
            }
        }
        out.writeByte(0x5D);
    }

    private void encodeBody(int msgId, Object body, ByteBuf buf, boolean v2019) {
        switch (msgId) {
            case 0x1002: //登录应答
                JSONObject rsp = (JSONObject) body;
                // The login reply body is the result byte followed by the 4-byte verify code.
                buf.writeByte(rsp.getIntValue("result"));
                buf.writeInt(rsp.getIntValue("verifyCode"));
                break;
            case 0x9200: //从链路车辆动态信息交换
                BranchVehicleInfo info = (BranchVehicleInfo) body;
                // The plate is written as GBK bytes, cut or zero padded to 21. A null plate gives
                // 21 zero bytes, and a null colour writes 0.
                buf.writeBytes(Arrays.copyOf(Objects.toString(info.getVehicleNo(), "").getBytes(GBK), 21));
                buf.writeByte(Objects.isNull(info.getVehicleColor()) ? 0 : info.getVehicleColor());
                buf.writeShort(info.getDataType());
                // 2019版应答带源子业务类型和源报文序列号
                buf.writeInt(v2019 ? 7 : 1);
                // The data length is 1 for the result alone, or 7 with the 2-byte source type and
                // 4-byte source serial number.
                if (v2019) {
                    buf.writeShort(info.getSourceDataType());
                    buf.writeInt(info.getSourceMsgSn());
                }
                // The data must be a BranchConnectionAck, and its result is the final byte.
                buf.writeByte(((BranchConnectionAck) info.getData()).getResult());
                break;
            default: //0x1004、0x1006等无消息体
                break;
        }
    }

    // CRC-16/CCITT(初值0xFFFF，多项式0x1021)
    static int crc(ByteBuf buf) {
        // Bits are processed most significant first, with no final XOR. Bytes are read from
        // readerIndex to writerIndex with getByte, so the buffer's indices are not moved.
        int crc = 0xFFFF;
        for (int i = buf.readerIndex(); i < buf.writerIndex(); i++) {
            crc ^= (buf.getByte(i) & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
