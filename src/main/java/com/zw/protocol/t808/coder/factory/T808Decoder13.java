/*
 * Picks a body decoder by message ID and runs it on the buffer and header, creating a new decoder
 * instance for each message. IDs without a dedicated decoder keep their body as raw bytes, so no
 * ID is rejected here.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.RegisterManager;
import com.zw.protocol.t808.coder.decode.DeAuth;
import com.zw.protocol.t808.coder.decode.DeGeAck;
import com.zw.protocol.t808.coder.decode.DeGpsInfo;
import com.zw.protocol.t808.coder.decode.DeMultimedia;
import com.zw.protocol.t808.coder.decode.DeRawBody;
import com.zw.protocol.t808.coder.decode.DeRegister;

import io.netty.buffer.ByteBuf;

// JT/T808-2013/2019 解码(版本差异由消息头的协议类型区分)
public class T808Decoder13 extends T808MsgDecoder {

    public T808Decoder13(RegisterManager registerManager, JttProtocolTypeEnum protocolType) {
        super(registerManager, protocolType);
    }

    @Override
    protected AbstractDeCodeBody getBodyById(int msgId, ByteBuf in, DeCodeHead head, byte[] original, JttProtocolTypeEnum protocolType) {
        switch (msgId) {
            case 0x0002:
            case 0x0003:
            case 0x0004:
                // These three IDs return null, so no body is decoded for them.
                return null;
            case 0x0001:
                return new DeGeAck().decode(in, head);
            case 0x0100:
                return new DeRegister().decode(in, head);
            case 0x0102:
                return new DeAuth().decode(in, head);
            case 0x0200:
            case 0x0201:
            case 0x0704:
                // Three IDs share one position decoder, so a change to it affects all of them.
                return new DeGpsInfo().decode(in, head);
            case 0x0801:
                return new DeMultimedia().decode(in, head);
            default:
                return new DeRawBody().decode(in, head);
        }
    }
}
