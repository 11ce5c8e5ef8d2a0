/*
 * Reads the login body's terminal id into "imei", and sets "version" from whether more than two
 * bytes follow the id.
 */
package com.zw.protocol.kks.coder.decode;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.utils.AbstractDeCoder;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;

import io.netty.buffer.ByteBuf;

// 登录信息包: 终端ID(8字节BCD,IMEI前补0) [类型识别码(2) 时区语言(2)]
public class DeLogin extends AbstractDeCoder {

    public JSONObject decode(ByteBuf in) {
        JSONObject login = new JSONObject();
        // Eight BCD bytes make 16 hex digits, and dropping the first leaves 15; for example
        // "0123456789012345" becomes "123456789012345".
        login.put("imei", ConverUtil.getHexBytes(CoderUtil.getBytes(in, 8)).substring(1));
        // 带类型识别码与时区语言的新版终端上报格林尼治时间(版本1), 旧版上报北京时间(版本0)
        login.put("version", in.readableBytes() > 2 ? 1 : 0);
        // Skips any optional fields but leaves the final two bytes unread.
        in.skipBytes(in.readableBytes() - 2);
        return login;
    }
}
