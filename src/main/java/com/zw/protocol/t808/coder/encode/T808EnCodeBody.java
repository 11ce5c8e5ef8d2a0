/*
 * Base for message body encoders. getBuf allocates an unpooled buffer that starts at 64 bytes and
 * grows as needed, then lets the subclass write the body into it. protocolVersion defaults to
 * 2013, and subclasses branch on it.
 */
package com.zw.protocol.t808.coder.encode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.Charset;

// 808消息体编码
public abstract class T808EnCodeBody {
    protected static final Charset GBK = Charset.forName("GBK");
    protected int protocolVersion = 2013;

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public ByteBuf getBuf() {
        ByteBuf buf = Unpooled.buffer(64);
        write(buf);
        return buf;
    }

    protected abstract void write(ByteBuf buf);

    /**
     * Each pair of characters is parsed as hex, so "120530" becomes bytes 0x12 0x05 0x30. A
     * trailing odd character is dropped, and a non-hex character throws NumberFormatException.
     */
    protected static void writeBcd(ByteBuf buf, String digits) {
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            buf.writeByte(Integer.parseInt(digits.substring(i, i + 2), 16));
        }
    }
}
