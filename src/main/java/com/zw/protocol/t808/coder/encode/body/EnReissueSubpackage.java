/*
 * Encodes a subpackage reissue request from a ReissueSubpackage: the original serial number, the
 * count, then each requested packet ID as a 2-byte value.
 */
package com.zw.protocol.t808.coder.encode.body;

import com.zw.common.domain.t808.body.ReissueSubpackage;
import com.zw.protocol.t808.coder.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;

// 0x8003 补传分包请求: 原始流水号|重传包总数(2019为WORD)|重传包ID列表
public class EnReissueSubpackage extends T808EnCodeBody {
    private ReissueSubpackage reissue;

    public EnReissueSubpackage(ReissueSubpackage reissue) {
        this.reissue = reissue;
    }

    @Override
    protected void write(ByteBuf buf) {
        buf.writeShort(reissue.getInitialMsgSN());
        // The count is 2 bytes for 2019 and 1 byte otherwise, where only its low 8 bits are kept.
        // It is not derived from the ID list, so the caller must keep the two consistent.
        if (protocolVersion == 2019) {
            buf.writeShort(reissue.getSum());
        } else {
            buf.writeByte(reissue.getSum());
        }
        reissue.getReissueIDs().forEach(buf::writeShort);
    }
}
