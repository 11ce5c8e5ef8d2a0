/*
 * Writes a BdMessage as "$id,field,...*XX\r\n" in GBK, where XX is the same checksum that
 * BdDecoder verifies on incoming sentences.
 */
package com.zw.protocol.bd.factory;

import com.zw.common.domain.bd.BdMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BdEncoder extends MessageToByteEncoder<BdMessage> {
    private Logger log = LoggerFactory.getLogger(BdEncoder.class);

    @Override
    protected void encode(ChannelHandlerContext ctx, BdMessage msg, ByteBuf out) {
        // A null field list gives just the id, while an empty list gives "ABC," because the comma
        // is added before the empty join.
        String content = msg.getMsgId() + (msg.getFields() == null ? "" : "," + StringUtils.join(msg.getFields(), ","));
        String line = "$" + content + "*" + checkSum(content);
        log.info("[北斗-{}] Encode:{}", ctx.channel().remoteAddress(), line);
        out.writeBytes((line + "\r\n").getBytes(Charset.forName("GBK")));
    }

    // '$'与'*'之间所有字节的异或, 两位十六进制
    static String checkSum(String content) {
        int sum = 0;
        for (byte b : content.getBytes(Charset.forName("GBK"))) {
            sum ^= b;
        }
        // The mask removes the sign bits that negative GBK bytes spread into the int, so the
        // result is always two hex digits. For example, bytes 0x41 and 0x42 give "03".
        return String.format("%02X", sum & 0xFF);
    }
}
