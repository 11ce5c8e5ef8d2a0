/*
 * Splits the inbound stream into 808 frames between 0x7E flags. Each frame is unescaped while its
 * bytes are XOR-ed, and frames that are too short or fail the check are dropped. A passing frame
 * is rebuilt without its leading flag but keeps its check code and gains a trailing 0x7E. It then
 * goes to the subclass decode together with the raw escaped bytes.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.utils.ConverUtil;
import com.zw.handle.RegisterManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 808分帧: 查找0x7E标识位，反转义，校验码校验；校验失败的帧丢弃
public abstract class T808CheckDecoder extends ByteToMessageDecoder {
    private static final Logger log = LoggerFactory.getLogger(T808CheckDecoder.class);
    // 最短帧: 消息头12字节+校验码
    private static final int MIN_FRAME = 13;
    protected RegisterManager registerManager;

    public T808CheckDecoder(RegisterManager registerManager) {
        this.registerManager = registerManager;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        int start = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) 0x7E);
        if (start < 0) {
            // With no flag at all, everything buffered is discarded.
            in.skipBytes(in.readableBytes());
            return;
        }
        int end = in.indexOf(start + 1, in.writerIndex(), (byte) 0x7E);
        if (end < 0) {
            // With only an opening flag, the bytes are kept from that flag onward and the decoder
            // waits for more.
            in.readerIndex(start);
            return;
        }
        // 相连的两个标识位: 后一个为新帧的开始
        if (end == start + 1) {
            in.readerIndex(end);
            return;
        }
        byte[] original = new byte[end - start + 1];
        in.getBytes(start, original);
        // The frame is consumed before validation, so a bad frame is dropped rather than scanned
        // again.
        in.readerIndex(end + 1);
        ByteBuf frame = ctx.alloc().buffer(original.length);
        int check = 0;
        for (int i = 1; i < original.length - 1; i++) {
            int b = original[i] & 0xFF;
            if (b == 0x7D && i < original.length - 2) {
                // 0x7D 0x02 becomes 0x7E, and 0x7D followed by any other byte becomes 0x7D, so 30
                // 7D 02 41 reads as 30 7E 41. A 0x7D just before the end flag is kept as it is.
                b = original[++i] == 0x02 ? 0x7E : 0x7D;
            }
            frame.writeByte(b);
            check ^= b;
        }
        // 校验码参与了异或，正确时结果为0
        if (frame.readableBytes() < MIN_FRAME || check != 0) {
            log.warn("[{}]T808校验失败，丢弃:{}", ctx.channel().remoteAddress(), ConverUtil.getHexBytes(original));
            // On this failure path the unescaped buffer is released here.
            frame.release();
            return;
        }
        // 保留校验码与结束符，消息体长度=可读字节-2
        frame.writeByte(0x7E);
        Object msg = decode(frame, original, ctx);
        if (msg != null) {
            out.add(msg);
        }
    }

    protected abstract Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx);
}
