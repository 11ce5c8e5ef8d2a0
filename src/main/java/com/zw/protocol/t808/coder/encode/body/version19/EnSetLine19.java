/*
 * Encodes a route setting: route ID, attribute, an optional time window and the point count. Each
 * point follows with its optional fields chosen by its attribute bits. The body ends with a zero
 * route-name length.
 */
package com.zw.protocol.t808.coder.encode.body.version19;

import com.zw.common.domain.t808.body.version13.SetLine13;
import com.zw.protocol.t808.coder.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;

// 0x8606 设置路线; 2019增加路段夜间最高速度和路线名称(长度+名称，此处无名称)
public class EnSetLine19 extends T808EnCodeBody {
    private SetLine13 line;

    public EnSetLine19(SetLine13 line) {
        this.line = line;
        // The version is fixed to 2019 here so the night speed and the name length are written,
        // unless setProtocolVersion changes it later.
        this.protocolVersion = 2019;
    }

    @Override
    protected void write(ByteBuf buf) {
        int lineParam = line.getLineParam();
        buf.writeInt(line.getLineID().intValue());
        buf.writeShort(lineParam);
        // Bit 0 of the route attribute adds the start and end times, each packed from its digit
        // string as BCD.
        if ((lineParam & 0x01) != 0) {
            writeBcd(buf, line.getStartTime());
            writeBcd(buf, line.getEndTime());
        }
        buf.writeShort(line.getPoints().size());
        for (SetLine13.LinePoint point : line.getPoints()) {
            buf.writeInt(point.getPointID().intValue());
            buf.writeInt(point.getSectionID().intValue());
            // Degrees are scaled to millionths and rounded, so 30.1234567 becomes 30123457.
            // Latitude is written before longitude.
            buf.writeInt((int) Math.round(point.getLatitude() * 1000000));
            buf.writeInt((int) Math.round(point.getLongitude() * 1000000));
            buf.writeByte(point.getWidth());
            buf.writeByte(point.getAttribute());
            // Point bit 0 adds the max and min pass times. Bit 1 adds the speed limit, the
            // overspeed duration byte and, for 2019, the night max speed.
            if ((point.getAttribute() & 0x01) != 0) {
                buf.writeShort(point.getPassMaxTime());
                buf.writeShort(point.getPassMinTime());
            }
            if ((point.getAttribute() & 0x02) != 0) {
                buf.writeShort(point.getMaxSpeed());
                buf.writeByte(point.getOverSpeedTime());
                if (protocolVersion == 2019) {
                    buf.writeShort(point.getNightMaxSpeed());
                }
            }
        }
        if (protocolVersion == 2019) {
            // A route name length of 0, with no name bytes after it.
            buf.writeShort(0);
        }
    }
}
