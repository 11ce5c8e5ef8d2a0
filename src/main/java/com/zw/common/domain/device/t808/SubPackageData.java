/*
 * Expects packets numbered 1 to sum. A packet number seen again replaces the earlier body. getBuff
 * returns null until getReissueIds is empty, so callers can request the missing numbers before
 * assembling the message.
 */
package com.zw.common.domain.device.t808;

import com.zw.common.protocol.t808.decode.DeCodeHead;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 808分包数据:按包序号收集各包消息体,收齐后按序拼接
public class SubPackageData {
    private final int sum;
    private final Map<Integer, byte[]> packages = new ConcurrentHashMap<>();

    public SubPackageData(int sum) {
        this.sum = sum;
    }

    // in的读位置在消息体开头,末尾2字节为校验码和标识位
    public void addT808(ByteBuf in, DeCodeHead head) {
        // Takes every readable byte except the trailing two, so 12 readable bytes give a 10-byte
        // body and the last two stay unread. Fewer than two readable bytes makes the array size
        // negative and throws.
        byte[] body = new byte[in.readableBytes() - 2];
        in.readBytes(body);
        // Numbers outside 1 to sum are stored but never read by getBuff or getReissueIds.
        packages.put(head.getPackageNO(), body);
    }

    public ByteBuf getBuff() {
        if (!getReissueIds().isEmpty()) {
            return null;
        }
        ByteBuf buf = Unpooled.buffer();
        for (int i = 1; i <= sum; i++) {
            // Every number from 1 to sum is present at this point, because the reissue list was
            // checked as empty above.
            buf.writeBytes(packages.get(i));
        }
        return buf;
    }

    public List<Integer> getReissueIds() {
        List<Integer> ids = new ArrayList<>();
        // With sum 3 and packets 1 and 3 stored, this returns [2]. With sum 0 the list is empty,
        // and getBuff returns an empty buffer.
        for (int i = 1; i <= sum; i++) {
            if (!packages.containsKey(i)) {
                ids.add(i);
            }
        }
        return ids;
    }
}
