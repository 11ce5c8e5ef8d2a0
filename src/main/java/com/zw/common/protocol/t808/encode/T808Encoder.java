/*
 * Builds outgoing 808 frames in two steps. getHeadBuf writes the header with a zero body length.
 * getMsgBuf patches in the real length, XORs every header and body byte into the check code,
 * escapes everything and wraps it in 0x7E flags. getMsgBuf releases the header buffer, so each
 * header from getHeadBuf goes through it once.
 */
package com.zw.common.protocol.t808.encode;

import com.zw.common.domain.t808.T808MsgHead;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

// 808消息头、校验码、转义编码
public class T808Encoder {

    public static ByteBuf getHeadBuf(T808MsgHead head) {
        // The head's protocol version picks the 2019 layout, which adds a version byte and uses a
        // 10-byte mobile instead of 6 bytes.
        boolean v2019 = head.getProtocolType().getVersion() == 2019;
        int packageSum = head.getPackageSum();
        ByteBuf buf = Unpooled.buffer(20);
        buf.writeShort(head.getMsgID());
        // 消息体长度由getMsgBuf写入
        buf.writeShort((packageSum > 1 ? 0x2000 : 0) | (v2019 ? 0x4000 : 0));
        if (v2019) {
            buf.writeByte(1);// 协议版本号
        }
        int len = v2019 ? 10 : 6;
        // A null mobile becomes empty and is padded with zeros to 12 or 20 hex digits; e.g.
        // "13800138000" becomes "013800138000".
        String mobile = StringUtils.leftPad(StringUtils.defaultString(head.getMobile()), len * 2, '0');
        for (int i = 0; i < len; i++) {
            // Each digit pair is read as hex, so "38" gives byte 0x38; a non-hex character throws
            // NumberFormatException.
            buf.writeByte(Integer.parseInt(mobile.substring(i * 2, i * 2 + 2), 16));
        }
        // A null serial is written as 0.
        buf.writeShort(Objects.isNull(head.getMsgSN()) ? 0 : head.getMsgSN());
        if (packageSum > 1) {
            buf.writeShort(packageSum);
            buf.writeShort(head.getPackageNO());
        }
        return buf;
    }

    // 消息头+消息体，消息体长度写入属性，加校验码，转义，加标识位
    public static ByteBuf getMsgBuf(ByteBuf head, ByteBuf body) {
        int bodySize = body == null ? 0 : body.readableBytes();
        // Keeps the top 6 attribute bits, including the subpackage and 2019 bits, and replaces the
        // low 10 bits with the body length.
        head.setShort(2, (head.getUnsignedShort(2) & 0xFC00) | bodySize);
        // Sized for the worst case: every byte escapes to two, plus two flags and a two-byte
        // escaped check code.
        ByteBuf out = Unpooled.buffer((head.readableBytes() + bodySize) * 2 + 4);
        out.writeByte(0x7E);
        // The check code is the XOR of the unescaped head and body bytes, chained from head into
        // body.
        int check = escape(out, head, 0);
        if (body != null) {
            check = escape(out, body, check);
        }
        writeEscaped(out, check);
        out.writeByte(0x7E);
        // Only the header is released here; the body stays owned by the caller.
        head.release();
        return out;
    }

    private static int escape(ByteBuf out, ByteBuf in, int check) {
        // Reads by absolute index, so neither buffer's reader index moves.
        for (int i = in.readerIndex(); i < in.writerIndex(); i++) {
            int b = in.getUnsignedByte(i);
            check ^= b;
            writeEscaped(out, b);
        }
        return check;
    }

    private static void writeEscaped(ByteBuf out, int b) {
        // 0x7E becomes 7D 02 and 0x7D becomes 7D 01, so the flag byte never appears inside a
        // frame.
        if (b == 0x7E || b == 0x7D) {
            out.writeByte(0x7D);
            out.writeByte(b == 0x7E ? 0x02 : 0x01);
        } else {
            out.writeByte(b);
        }
    }
}
