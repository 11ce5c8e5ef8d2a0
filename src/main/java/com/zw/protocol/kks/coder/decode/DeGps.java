/*
 * Decodes a GPS location packet from a Netty buffer into a KksGpsInfo, reading fields in a fixed
 * order so that the sequence of reads defines the expected byte layout. Raw coordinates are scaled
 * to degrees and also passed to GpsDataTranslate, which returns an offset pair. The status word is
 * split into a direction and T808-style status bits. The ACC, report-mode and mileage fields are
 * read only when the remaining byte count shows they are present, and only in that case is the
 * device time shifted by eight hours.
 */
package com.zw.protocol.kks.coder.decode;

import com.zw.common.domain.device.t808.T808Status;
import com.zw.common.domain.kks.KksGpsInfo;
import com.zw.common.utils.AbstractDeCoder;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConstantUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.GpsDataTranslate;
import com.zw.common.utils.MathUtil;

import io.netty.buffer.ByteBuf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 上传GPS 数据
 */

public class DeGps extends AbstractDeCoder {

    private SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");

    public KksGpsInfo decode(ByteBuf in) throws ParseException {
        KksGpsInfo info = new KksGpsInfo();
        info.setTime(getTime(in));//时间
        info.setSatelliteNumber(CoderUtil.getByte(in) & 0x0F);//低4位为卫星数
        long latitude = CoderUtil.getInt(in);//纬度，原始纬度
        long longitude = CoderUtil.getInt(in);//经度
        //加密前的精度值 转换
        //GPS纬度 = 纬度/18*10/1000000；GPS经度 = 经度/18*10/1000000；
        Double latitudeDouble = (latitude / 18.0) * 10;
        Double longitudeDouble = (longitude / 18.0) * 10;

        // Example: a raw latitude of 72000000 gives 72000000/18*10 = 40000000, and dividing by
        // 1000000 gives 40.0 degrees; transform receives the unscaled 40000000.
        info.setOriginalLatitude(MathUtil.formatLatLonDouble(latitudeDouble / 1000000));
        info.setOriginalLongitude(MathUtil.formatLatLonDouble(longitudeDouble / 1000000));

        info.setLocationType(ConstantUtil.LOCATION_TYPE_GPS);//定位方式
        //对坐标进行偏移
        Double[] array = GpsDataTranslate.transform(latitudeDouble.longValue(), longitudeDouble.longValue());
        info.setLatitude(array[0]);
        info.setLongitude(array[1]);

        info.setSpeed(CoderUtil.getByte(in));//速度
        info.setStatus(CoderUtil.getShort(in).longValue());//方向角 + 状态
        info.setMCC(CoderUtil.getShort(in));//MCC
        info.setMNC(CoderUtil.getByte(in));//MNC
        info.setLAC(CoderUtil.getShort(in));//LAC
        info.setCellID(CoderUtil.get3Bytes(in));//CellID

        //取状态数据里方向位置角
        info.setDirection(ConverUtil.binaryDigit(info.getStatus().intValue(), 0, 9).doubleValue());
        /*转换状态位为T808标准状态位*/
        T808Status t808Status = new T808Status();
        // ACC here is whatever the new info object already holds; the status is set again in the
        // extended branch once ACC has been read from the packet.
        t808Status.setAcc(info.getACC());
        t808Status.setLatitude(ConverUtil.binaryLongWithOne(info.getStatus(), 10));
        t808Status.setLongitude(ConverUtil.binaryLongWithOne(info.getStatus(), 11));
        t808Status.setLocation(ConverUtil.binaryLongWithOne(info.getStatus(), 12));
        info.setStatus(t808Status.getStatus());

        // Upload time comes from the server clock, not from the packet.
        info.setUploadTime(format.format(new Date()));
        //判断是否还有数据
        if (in.readableBytes() != 2) {//ACC\报警信息位置上报方式补充信息
            // The time string must match yyMMddHHmmss, or parse throws a ParseException out of
            // decode; 20:00 becomes 04:00 of the next day.
            info.setTime(format.format(new Date(format.parse(info.getTime()).getTime() + 8 * 60 * 60 * 1000)));
            info.setACC(CoderUtil.getByte(in));//ACC
            t808Status.setAcc(info.getACC());
            info.setStatus(t808Status.getStatus());
            info.setReportingModel(CoderUtil.getByte(in));//上报模式
            info.setSupplements(CoderUtil.getByte(in));//补充长度
            if (in.readableBytes() == 6) {//剩余6字节时带有里程
                // Taken only when exactly 6 bytes remain; the int is divided by 1000 and kept to 3
                // decimals, so 123456 becomes 123.456, and 2 bytes stay unread.
                info.setMileage(MathUtil.formatDouble(CoderUtil.getInt(in).longValue() / 1000.0, 3));//里程
            }

        }
        return info;
    }
}
