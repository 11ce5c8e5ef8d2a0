package com.zw.protocol.kks.coder.decode;

import com.zw.common.domain.kks.EnclosureAlarm;
import com.zw.common.utils.AbstractDeCoder;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConstantUtil;

import io.netty.buffer.ByteBuf;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * LBS报警(无GPS): MCC | MNC | LAC | CellID(3) | 终端信息 | 电压 | GSM信号 | 报警 | 语言
 */
public class DeSingleEnclosureLbsAlarm extends AbstractDeCoder {

    private SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");

    public EnclosureAlarm decode(ByteBuf in) {
        EnclosureAlarm info = new EnclosureAlarm();
        info.setMcc(CoderUtil.getShort(in));//MCC
        info.setMnc(CoderUtil.getByte(in));//MNC
        info.setLac(CoderUtil.getShort(in));//LAC
        info.setCellId(CoderUtil.get3Bytes(in));//CellID 3字节
        info.setDevice(CoderUtil.getByte(in));//终端信息
        info.setVoltage(CoderUtil.getByte(in));//供电电压
        info.setGsmSignal(CoderUtil.getByte(in));//GSM信号强度
        info.setAlarm(CoderUtil.getByte(in));//报警类型
        info.setLanguage(CoderUtil.getByte(in));//语言
        info.setLocationType(ConstantUtil.LOCATION_TYPE_LBS);
        // 报文不带时间, 以服务器时间为定位时间
        info.setTime(format.format(new Date()));
        info.setUploadTime(info.getTime());
        return info;
    }
}
