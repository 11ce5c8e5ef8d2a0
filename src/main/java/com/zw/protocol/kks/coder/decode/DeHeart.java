/*
 * Reads a heartbeat body's terminal info, voltage level and GSM signal bytes into a JSON object.
 */
package com.zw.protocol.kks.coder.decode;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.utils.AbstractDeCoder;
import com.zw.common.utils.CoderUtil;

import io.netty.buffer.ByteBuf;

// 心跳包: 终端信息 | 电压等级 | GSM信号强度 | 语言(2)
public class DeHeart extends AbstractDeCoder {

    public JSONObject decode(ByteBuf in) {
        JSONObject heart = new JSONObject();
        heart.put("terminalInfo", CoderUtil.getByte(in));//终端信息
        heart.put("voltage", CoderUtil.getByte(in));//电压等级
        heart.put("gsmSignal", CoderUtil.getByte(in));//GSM信号强度
        // Whatever lies between these bytes and the end is skipped, except for the final two
        // bytes, which are left unread.
        in.skipBytes(in.readableBytes() - 2);
        return heart;
    }
}
