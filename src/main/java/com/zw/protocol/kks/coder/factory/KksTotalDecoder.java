/*
 * Splits a TCP byte stream into frames, verifies them and hands a copy of each body to the
 * subclass's decode, along with the length type and a hex dump. On a bad head the loop skips one
 * byte, and on a bad length or terminator it skips two. When a frame is incomplete it waits for
 * more data. When checkValidity is set, frames with a failing CRC are dropped. Only non-null
 * results from the subclass are emitted.
 */
package com.zw.protocol.kks.coder.factory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.text.ParseException;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 康凯斯分帧: 0x7878(1字节长度)/0x7979(2字节长度) | 长度 | 协议号 | 内容 | 序列号 | CRC-ITU | 0x0D0A,
// 长度为协议号到CRC的字节数, CRC校验长度到序列号. 交给子类的是长度到序列号(不含CRC)的拷贝.
public abstract class KksTotalDecoder extends ByteToMessageDecoder {

    private Logger log = LoggerFactory.getLogger(KksTotalDecoder.class);

    /**
     * When false, the CRC is not compared and every well-formed frame is decoded.
     */
    private boolean checkValidity;

    public KksTotalDecoder(boolean checkValidity) {
        this.checkValidity = checkValidity;
    }

    protected abstract Object decode(ByteBuf in, ChannelHandlerContext ctx, Integer lenType, String txt) throws ParseException;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Loops so that several frames arriving in one read are all decoded; fewer than 5 bytes
        // are kept for the next call.
        while (in.readableBytes() >= 5) {
            int start = in.readerIndex();
            int head = in.getUnsignedShort(start);
            if (head != 0x7878 && head != 0x7979) {
                in.skipBytes(1);
                continue;
            }
            int lenType = head == 0x7878 ? 1 : 2;
            int len = lenType == 1 ? in.getUnsignedByte(start + 2) : in.getUnsignedShort(start + 2);
            // A 0x7878 frame with length 0x0D has a total of 2 + 1 + 13 + 2 = 18 bytes.
            int total = 2 + lenType + len + 2;
            if (in.readableBytes() < total) {
                // Returning without consuming anything keeps the partial frame, and
                // ByteToMessageDecoder calls again once more bytes arrive.
                return;
            }
            int crcIndex = start + total - 4;
            // The 5-byte minimum is protocol number 1, serial 2 and CRC 2. Skipping the two head
            // bytes lets the search continue just past this false start.
            if (len < 5 || in.getUnsignedShort(start + total - 2) != 0x0D0A) {
                log.debug("[康凯斯-{}]帧格式错误，跳过起始位", ctx.channel().remoteAddress());
                in.skipBytes(2);
                continue;
            }
            String txt = ByteBufUtil.hexDump(in, start, total).toUpperCase();
            // The frame is consumed before the CRC check, so a failing frame is dropped and never
            // retried.
            in.skipBytes(total);
            // The checked range is the length field through the serial number. For a length of 13
            // with a 1-byte length field, that is 12 bytes.
            if (checkValidity && crc(in, start + 2, crcIndex - start - 2) != in.getUnsignedShort(crcIndex)) {
                log.debug("[康凯斯-{}]CRC校验失败，舍弃:{}", ctx.channel().remoteAddress(), txt);
                continue;
            }
            // The bytes are read by absolute index, because readerIndex has already moved past the
            // frame. The subclass gets its own copy, independent of the cumulation buffer.
            Object msg = decode(Unpooled.wrappedBuffer(ByteBufUtil.getBytes(in, start + 2, crcIndex - start - 2)), ctx, lenType, txt);
            if (Objects.nonNull(msg)) {
                out.add(msg);
            }
        }
    }

    // CRC-ITU (CRC-16/X-25)
    public static int crc(ByteBuf buf, int index, int length) {
        // Uses the reflected polynomial 0x8408, an initial value of 0xFFFF and a final inversion.
        int crc = 0xFFFF;
        for (int i = index; i < index + length; i++) {
            crc ^= buf.getUnsignedByte(i);
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ~crc & 0xFFFF;
    }
}
