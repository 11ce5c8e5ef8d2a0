/*
 * Netty decoder that turns each incoming buffer into a Message by parsing it as UTF-8 JSON with
 * fastjson. Frames that fail to parse are logged and dropped.
 */
package com.zw.common.protocol.web;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDecoder extends MessageToMessageDecoder<ByteBuf> {
    private static final Logger log = LoggerFactory.getLogger(WebDecoder.class);
    /**
     * Upper bound on the bytes decoded from each buffer; bytes past it are ignored.
     */
    private final int maxLength;

    public WebDecoder(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Reads from the reader index without moving it, up to maxLength bytes; e.g. 5000 readable
        // bytes with maxLength 4096 decode only the first 4096.
        String text = in.toString(in.readerIndex(), Math.min(in.readableBytes(), maxLength), StandardCharsets.UTF_8);
        try {
            // data stays as fastjson parsed it (JSONObject, JSONArray, Integer, String)
            out.add(JSON.parseObject(text, Message.class));
        } catch (Exception e) {
            // Nothing is added to out on failure, so the pipeline receives no message for this
            // buffer.
            log.error("WEB消息解析失败({}):{}", ctx.channel().remoteAddress(), text);
        }
    }
}
