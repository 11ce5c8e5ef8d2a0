package com.zw.protocol.kks.coder.decode;

import com.zw.common.domain.kks.EnclosureAlarm;
import com.zw.common.utils.AbstractDeCoder;
import com.zw.common.utils.CoderUtil;

import io.netty.buffer.ByteBuf;

import java.text.SimpleDateFormat;
import java.util.Date;

// LBS报警(无GPS): MCC | MNC | LAC | CellID(3) | 终端信息 | 电压 | GSM信号 | 报警 | 语言
public class DeSingleEnclosureLbsAlarm extends AbstractDeCoder {

    public EnclosureAlarm decode(ByteBuf in) {
        EnclosureAlarm info = new EnclosureAlarm();
        info.setMcc(CoderUtil.getShort(in));//MCC
        info.setMnc(CoderUtil.getByte(in));//MNC
        info.setLac(CoderUtil.getShort(in));//LAC
        info.setCellId(CoderUtil.get3Bytes(in));//CellID 3字节
        in.skipBytes(2);//终端信息、电压
        info.setGsmSignal(CoderUtil.getByte(in));//GSM信号强度
        info.setAlarm(CoderUtil.getByte(in));//报警类型
        in.skipBytes(1);//语言
        // 报文不带时间, 以服务器时间为定位时间
        info.setTime(new SimpleDateFormat("yyMMddHHmmss").format(new Date()));
        return info;
    }
}
