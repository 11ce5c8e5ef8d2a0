/*
 * Turns one received GBK text sentence of the form "$id,field,...*XX" into a BdMessage, and drops
 * the sentence if its frame or checksum is wrong. The check uses BdEncoder.checkSum, so both
 * directions apply the same XOR rule. The incoming buffer is treated as exactly one sentence.
 */
package com.zw.protocol.bd.factory;

import com.zw.common.domain.bd.BdMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BdDecoder extends MessageToMessageDecoder<ByteBuf> {
    private Logger log = LoggerFactory.getLogger(BdDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        String line = in.toString(Charset.forName("GBK")).trim();
        log.info("[北斗-{}] Decode:{}", ctx.channel().remoteAddress(), line);
        // The last '*' marks the checksum, so any earlier '*' stays part of the body.
        int star = line.lastIndexOf('*');
        if (!line.startsWith("$") || star < 0
                || !BdEncoder.checkSum(line.substring(1, star)).equalsIgnoreCase(line.substring(star + 1))) {
            log.debug("[北斗-{}]语句格式或校验码错误，舍弃:{}", ctx.channel().remoteAddress(), line);
            return;
        }
        // The limit -1 keeps trailing empty fields, so "ABC,1,," yields the id "ABC" and the
        // fields ["1", "", ""].
        List<String> parts = Arrays.asList(line.substring(1, star).split(",", -1));
        BdMessage msg = new BdMessage();
        msg.setMsgId(parts.get(0));
        msg.setFields(parts.subList(1, parts.size()));
        out.add(msg);
    }
}
