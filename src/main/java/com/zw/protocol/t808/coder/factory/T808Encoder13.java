/*
 * Maps outgoing message IDs to body encoders. It converts the supplied body object to the type
 * each encoder needs. An unknown ID yields null.
 */
package com.zw.protocol.t808.coder.factory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t808.body.DeviceGeAck;
import com.zw.common.domain.t808.body.ReissueSubpackage;
import com.zw.common.domain.t808.body.version13.SetLine13;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.DeviceManager;
import com.zw.protocol.t808.coder.encode.T808EnCodeBody;
import com.zw.protocol.t808.coder.encode.body.EnGeneralAck;
import com.zw.protocol.t808.coder.encode.body.EnMultimediaAck;
import com.zw.protocol.t808.coder.encode.body.EnRegisterAck;
import com.zw.protocol.t808.coder.encode.body.EnReissueSubpackage;
import com.zw.protocol.t808.coder.encode.body.EnServerTime;
import com.zw.protocol.t808.coder.encode.body.EnTextMsg;
import com.zw.protocol.t808.coder.encode.body.version19.EnSetLine19;

// JT/T808-2013/2019 编码; 无消息体编码器的消息只发消息头
public class T808Encoder13 extends T808MsgEncoder {

    public T808Encoder13(JttProtocolTypeEnum protocolType, DeviceManager deviceManager, boolean recvFlag) {
        super(protocolType, deviceManager, recvFlag);
    }

    @Override
    protected T808EnCodeBody convertBodyById(Object body, Integer msgId, JttProtocolTypeEnum protocolType) {
        switch (msgId) {
            case 0x8001:
                return new EnGeneralAck(as(body, DeviceGeAck.class));
            case 0x8100:
                return new EnRegisterAck(as(body, JSONObject.class));
            case 0x8003:
            case 0x8E10:
                // 0x8003 and 0x8E10 share the same reissue body layout.
                return new EnReissueSubpackage(as(body, ReissueSubpackage.class));
            case 0x8004:
                // The server time body must already be a String, because it is cast rather than
                // converted.
                return new EnServerTime((String) body);
            case 0x8800:
                return new EnMultimediaAck(as(body, JSONObject.class));
            case 0x8300:
                return new EnTextMsg(as(body, JSONObject.class));
            case 0x8606:
                // A route setting always uses the 2019 encoder, which writes the 2019 fields
                // unless its version is changed afterwards.
                return new EnSetLine19(as(body, SetLine13.class));
            default:
                return null;
        }
    }

    // web、缓存下发的消息体为JSON，转为编码所需类型
    private static <T> T as(Object body, Class<T> type) {
        // A body already of the target type is cast. Anything else is serialized to JSON text and
        // parsed back, so a Map with matching keys becomes a JSONObject or the target bean.
        return type.isInstance(body) ? type.cast(body) : JSON.parseObject(JSON.toJSONString(body), type);
    }
}
