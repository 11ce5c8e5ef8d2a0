/*
 * Decodes a fence enter/exit alarm packet into an EnclosureAlarm, using the same field order as
 * the multi-fence decoder but with no fence-ID byte. The device time is shifted by eight hours,
 * and the coordinates are scaled and offset. The status word is reduced to a direction plus
 * T808-style bits, with ACC fixed to 1. Mileage is taken only when exactly six bytes remain after
 * the language byte.
 */
package com.zw.protocol.kks.coder.decode;

import com.zw.common.domain.device.t808.T808Status;
import com.zw.common.domain.kks.EnclosureAlarm;
import com.zw.common.utils.AbstractDeCoder;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConstantUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.GpsDataTranslate;
import com.zw.common.utils.MathUtil;

import io.netty.buffer.ByteBuf;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 围栏进出报警
 */

public class DeSingleEnclosureAlarm extends AbstractDeCoder {

    private SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");

    public EnclosureAlarm decode(ByteBuf in) {
        EnclosureAlarm info = new EnclosureAlarm();
        info.setTime(getTime(in));//时间
        //终端通信时间+8小时
        try {
            // A time that fails to parse is kept unshifted, because the exception is ignored.
            info.setTime(format.format(new Date(format.parse(info.getTime()).getTime() + (8 * 60 * 60 * 1000))));
        } catch (Exception e) {
        }

        info.setSatelliteNumber(CoderUtil.getByte(in) & 0x0F);//低4位为卫星数
        long latitude = CoderUtil.getInt(in);//纬度，原始纬度
        long longitude = CoderUtil.getInt(in);//经度
        //加密前的精度值 转换
        //GPS纬度 = 纬度/18*10/1000000；GPS经度 = 经度/18*10/1000000；
        Double latitudeDouble = (latitude / 18.0) * 10;
        Double longitudeDouble = (longitude / 18.0) * 10;

        // Example: a raw longitude of 208800000 gives 116000000 after /18*10, and then 116.0
        // degrees.
        info.setOriginalLatitude(MathUtil.formatLatLonDouble(latitudeDouble / 1000000));
        info.setOriginalLongitude(MathUtil.formatLatLonDouble(longitudeDouble / 1000000));

        info.setLocationType(ConstantUtil.LOCATION_TYPE_GPS);//定位方式
        //对坐标进行偏移
        Double[] array = GpsDataTranslate.transform(latitudeDouble.longValue(), longitudeDouble.longValue());
        info.setLatitude(array[0]);
        info.setLongitude(array[1]);

        info.setSpeed(CoderUtil.getByte(in));//速度
        info.setStatus(CoderUtil.getShort(in).longValue());//方向角 + 状态
        info.setLbsLen(CoderUtil.getByte(in));//LBS长度
        info.setMcc(CoderUtil.getShort(in));//MCC
        info.setMnc(CoderUtil.getByte(in));//MNC
        info.setLac(CoderUtil.getShort(in));//LAC
        info.setCellId(CoderUtil.get3Bytes(in));//CellID 3字节
        info.setDevice(CoderUtil.getByte(in));//设备类型
        info.setVoltage(CoderUtil.getByte(in));//供电电压
        info.setGsmSignal(CoderUtil.getByte(in));//GSM信号强度
        info.setAlarm(CoderUtil.getByte(in));//报警类型
        info.setLanguage(CoderUtil.getByte(in));//语言
        //判断是否还有数据
        if (in.readableBytes() == 6) {
            info.setMileage(CoderUtil.getInt(in));//里程
        }
        // Upload time comes from the server clock; direction is then read from the raw status
        // word, which must happen before status is replaced by the converted T808 value.
        info.setUploadTime(format.format(new Date()));
        //取状态数据里方向位置角
        info.setDirection(ConverUtil.binaryDigit(info.getStatus().intValue(), 0, 9).doubleValue());
        /*转换状态位为T808标准状态位*/
        T808Status t808Status = new T808Status();
        t808Status.setAcc(1);
        t808Status.setLatitude(ConverUtil.binaryLongWithOne(info.getStatus(), 10));
        t808Status.setLongitude(ConverUtil.binaryLongWithOne(info.getStatus(), 11));
        t808Status.setLocation(ConverUtil.binaryLongWithOne(info.getStatus(), 12));
        info.setStatus(t808Status.getStatus());
        return info;
    }
}
