/*
 * Base for 808 message body decoders. decode hands a subclass the body length and keeps the
 * subclass's result for getBody. Static helpers read GBK text and BCD fields.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;

// 808消息体解码: 消息体长度=可读字节-校验码-结束符
public abstract class AbstractDeCodeBody {
    private static final Charset GBK = Charset.forName("GBK");
    private Object body;

    public AbstractDeCodeBody decode(ByteBuf in, DeCodeHead head) {
        // The 2 bytes subtracted are the check code and end flag, so size covers only the body;
        // e.g. 25 readable bytes give size 23.
        body = decodeBody(in, head, in.readableBytes() - 2);
        return this;
    }

    protected abstract Object decodeBody(ByteBuf in, DeCodeHead head, int size);

    public Object getBody() {
        return body;
    }

    /**
     * Skips every remaining readable byte, such as the check code and end flag left after
     * decodeBody.
     */
    public void discardBuf(ByteBuf in) {
        in.skipBytes(in.readableBytes());
    }

    protected static String readString(ByteBuf in, int len) {
        // Reads len bytes as GBK, strips surrounding whitespace and advances the reader index.
        return in.readCharSequence(len, GBK).toString().trim();
    }

    protected static String readBcd(ByteBuf in, int len) {
        // Returns the bytes as uppercase hex, two digits per byte; e.g. bytes 0x01 0x38 give
        // "0138".
        return ConverUtil.getHexBytes(CoderUtil.getBytes(in, len));
    }
}
