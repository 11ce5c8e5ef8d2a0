/*
 * Netty encoder that writes any object as fastjson JSON in UTF-8, preceded by its length.
 */
package com.zw.common.protocol.web;

import com.alibaba.fastjson.JSON;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.StandardCharsets;

public class WebEncoder extends MessageToByteEncoder<Object> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        byte[] bytes = JSON.toJSONString(msg).getBytes(StandardCharsets.UTF_8);
        // The length is a 4-byte big-endian count of UTF-8 bytes, not of characters.
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
    }
}
