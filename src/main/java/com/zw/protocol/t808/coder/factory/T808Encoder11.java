/*
 * Encoder for 2011 that is identical to the 2013 one, except that it always passes false as
 * recvFlag to the base encoder.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.DeviceManager;

// 交通部JT/T808-2011(扩展) 编码; 消息体与2013一致，版本差异由协议版本区分
public class T808Encoder11 extends T808Encoder13 {

    public T808Encoder11(JttProtocolTypeEnum protocolType, DeviceManager deviceManager) {
        super(protocolType, deviceManager, false);
    }
}
