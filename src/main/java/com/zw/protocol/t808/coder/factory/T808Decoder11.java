/*
 * Decoder for 2011 that reuses the 2013 message dispatch unchanged. Version differences are read
 * from the header inside the body decoders.
 */
package com.zw.protocol.t808.coder.factory;

import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.handle.RegisterManager;

// 交通部JT/T808-2011(扩展) 解码; 与2013的差异(注册、多媒体)由协议类型的版本区分
public class T808Decoder11 extends T808Decoder13 {

    public T808Decoder11(RegisterManager registerManager, JttProtocolTypeEnum protocolType) {
        super(registerManager, protocolType);
    }
}
