/*
 * Builds LocationInfo records from decoded fixes and the bound monitor's info, and can widen them
 * into LocationStromInfo with raw coordinates, cell, Wi-Fi and electricity data. Every builder
 * starts from getMonitorLocation, which copies the monitor fields when they are present and stamps
 * the current time, and then lays the fix fields over that. The 808 path turns null alarm, status
 * and speed into 0; every other field passes through unchanged, nulls included. The Strom
 * converters copy properties by matching name through Spring BeanUtils, so a field added to
 * LocationInfo carries over without code changes.
 */
package com.zw.common.domain.message;

import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.bsj.GpsInfo;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.domain.t808.body.f3.LbsData;
import com.zw.common.domain.t808.body.f3.WifisData;
import com.zw.common.utils.DateTimeUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.BeanUtils;

public class LocationInfoUtil {

    /**
     * gps must be non-null. A null monitorInfo leaves the monitor fields null.
     */
    public static LocationInfo getT808Location(T808GpsInfo gps, MonitorInfo monitorInfo) {
        LocationInfo info = getMonitorLocation(monitorInfo);
        // Only alarm, status and speed get zero defaults. A fix with a null alarm yields 0, but a
        // null altitude or mileage stays null.
        info.setAlarm(Objects.isNull(gps.getAlarm()) ? 0L : gps.getAlarm());
        info.setStatus(Objects.isNull(gps.getStatus()) ? 0L : gps.getStatus());
        info.setLatitude(gps.getLatitude());
        info.setLongitude(gps.getLongitude());
        info.setAltitude(gps.getAltitude());
        info.setGpsSpeed(Objects.isNull(gps.getSpeed()) ? 0.0 : gps.getSpeed());
        info.setDirection(gps.getDirection());
        info.setGpsTime(gps.getTime());
        info.setGpsMileage(gps.getMileage());
        info.setSignalStrength(gps.getSignalStrength());
        info.setSatellitesNumber(gps.getSatellitesNumber());
        info.setLocationType(gps.getLocationType());
        info.setReissue(gps.getReissue());
        return info;
    }

    /**
     * Uses the same mapping as getT808Location. The lbs and Wi-Fi lists are attached only by
     * T808GpsInfoToStrom.
     */
    public static LocationInfo getF3Location(T808GpsInfo gps, MonitorInfo monitorInfo) {
        return getT808Location(gps, monitorInfo);
    }

    public static LocationInfo getBSJLocation(GpsInfo gps, MonitorInfo monitorInfo) {
        LocationInfo info = getMonitorLocation(monitorInfo);
        // Alarm is fixed at 0, and altitude, mileage, satellites and reissue are left unset, so
        // reissue keeps the record's default of 0.
        info.setAlarm(0L);
        // BSJ定位状态3(ACC+定位)与808状态位低两位一致
        info.setStatus((long) gps.getStatus());
        info.setLatitude(gps.getLatitude());
        info.setLongitude(gps.getLongitude());
        // Speed is copied as it is, so a null speed stays null here, unlike on the 808 path.
        info.setGpsSpeed(gps.getSpeed());
        info.setDirection(gps.getDirection());
        info.setGpsTime(gps.getTime());
        info.setSignalStrength(gps.getSignalStrength());
        info.setLocationType(gps.getLocationType());
        return info;
    }

    public static LocationStromInfo LocationToStrom(LocationInfo info, Double originalLongitude, Double originalLatitude,
                                                    List<LbsData> lbsData, List<WifisData> wifisData) {
        LocationStromInfo stromInfo = new LocationStromInfo();
        // Copies each readable LocationInfo property onto the same-named writable property, then
        // sets the four extra fields. elecData, allPushAlarmSet and vehicleStatus stay null unless
        // a caller sets them.
        BeanUtils.copyProperties(info, stromInfo);
        stromInfo.setOriginalLongitude(originalLongitude);
        stromInfo.setOriginalLatitude(originalLatitude);
        stromInfo.setLbsData(lbsData);
        stromInfo.setWifisData(wifisData);
        return stromInfo;
    }

    public static LocationStromInfo T808GpsInfoToStrom(LocationInfo info, T808GpsInfo gps) {
        // Takes the raw coordinates and the lbs and Wi-Fi lists from the fix, then adds its
        // electricityCheck as elecData.
        LocationStromInfo stromInfo = LocationToStrom(info, gps.getOriginalLongitude(), gps.getOriginalLatitude(), gps.getLbsData(), gps.getWifisData());
        stromInfo.setElecData(gps.getElectricityCheck());
        return stromInfo;
    }

    private static LocationInfo getMonitorLocation(MonitorInfo monitorInfo) {
        LocationInfo info = new LocationInfo();
        // A null monitorInfo leaves every monitor field null, but the record still gets an
        // uploadTime.
        if (Objects.nonNull(monitorInfo)) {
            info.setMonitorId(monitorInfo.getMonitorId());
            info.setMonitorName(monitorInfo.getMonitorName());
            info.setMonitorType(monitorInfo.getMonitorType());
            info.setDeviceId(monitorInfo.getDeviceId());
            info.setDeviceNumber(monitorInfo.getDeviceNumber());
            info.setSimcardNumber(monitorInfo.getSimcardNumber());
            info.setPlateColor(monitorInfo.getPlateColor());
            // The monitor's deviceType is stored as protocolType.
            info.setProtocolType(monitorInfo.getDeviceType());
        }
        // uploadTime is the time of building, not the fix time; gpsTime carries the fix's own
        // time.
        info.setUploadTime(DateTimeUtil.getTimsStampToyymmddhhmmss(DateTimeUtil.getNowTimestamp()));
        return info;
    }
}
