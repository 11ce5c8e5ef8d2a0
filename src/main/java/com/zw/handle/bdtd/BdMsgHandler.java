/*
 * Handles text sentences from Beidou terminals. A BDICI sentence logs the device in under its card
 * number. A sentence whose id ends in RMC, from a known channel, becomes a T808GpsInfo that
 * WebClientManager forwards to subscribers and storage. Any other sentence from an unknown channel
 * closes the connection, while other sentences from a known device are ignored. Every message
 * first clears the channel from RegisterManager's silent-link tracking.
 */
package com.zw.handle.bdtd;

import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.bd.BdMessage;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.message.LocationInfo;
import com.zw.common.domain.message.LocationInfoUtil;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.utils.ConstantUtil;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.GpsDataTranslate;
import com.zw.common.utils.MathUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebClientManager;

import io.netty.channel.ChannelHandlerContext;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// 北斗终端: $BDICI(IC卡信息,首字段为卡号)识别上线, $xxRMC 位置
@Component
public class BdMsgHandler {
    private Logger log = LoggerFactory.getLogger(BdMsgHandler.class);
    private static final String TITLE = "北斗";

    @Autowired
    private DeviceManager deviceManager;
    @Autowired
    private RegisterManager registerManager;
    @Autowired
    private WebClientManager webClientManager;
    @Autowired
    private MsgUtil msgUtil;

    public void handle(ChannelHandlerContext ctx, BdMessage msg) throws Exception {
        // Any data, even a login, means the link is no longer silent, so it stops counting toward
        // the per-IP limit.
        registerManager.invalidateChannel(ctx.channel().remoteAddress().toString());
        if ("BDICI".equals(msg.getMsgId())) {
            login(ctx, msg.getFields().get(0));
            return;
        }
        OnlineDevice device = deviceManager.getDeviceByChannel(ctx.channel());
        if (Objects.isNull(device)) {
            log.debug("[北斗-{}]未识别的终端发送{}，关闭连接", ctx.channel().remoteAddress(), msg.getMsgId());
            ctx.channel().close();
            return;
        }
        if (msg.getMsgId().endsWith("RMC")) {
            position(device, msg.getFields());
        }
    }

    /**
     * There is no authentication exchange, so the device is marked authenticated at once, with the
     * card as both identification and SIM number. clickDevice can then only reject it for lacking
     * a binding for type "3", and it closes the channel when it does.
     */
    private void login(ChannelHandlerContext ctx, String card) {
        OnlineDevice device = new OnlineDevice();
        device.setDeviceType("3");
        device.setChannel(ctx.channel());
        device.setIdentification(card);
        device.setSimcardNumber(card);
        device.setAuth(true);
        if (registerManager.clickDevice(TITLE, device, card, ctx.channel())) {
            return;
        }
        deviceManager.addOnline(device);
        log.info("[北斗-{}]终端{}上线", ctx.channel().remoteAddress(), card);
    }

    // RMC: 时间hhmmss.ss,状态A/V,纬度ddmm.mmmm,N/S,经度dddmm.mmmm,E/W,速度(节),航向,日期ddmmyy
    private void position(OnlineDevice device, List<String> f) throws Exception {
        if (f.get(2).isEmpty() || f.get(4).isEmpty()) {
            log.debug("[北斗-{}]未定位，无经纬度", device.getIdentification());
            return;
        }
        // "3958.1234" with two degree digits gives 39 + 58.1234/60 ≈ 39.968723, and "S" makes it
        // negative. Longitude takes three digits: "11619.5678" gives ≈ 116.32613.
        double lat = degree(f.get(2), 2) * ("S".equals(f.get(3)) ? -1 : 1);
        double lon = degree(f.get(4), 3) * ("W".equals(f.get(5)) ? -1 : 1);
        // 格林尼治时间+8小时
        long time = new SimpleDateFormat("ddMMyyHHmmss").parse(f.get(8) + f.get(0).substring(0, 6)).getTime() + 8 * 60 * 60 * 1000;

        T808GpsInfo gps = new T808GpsInfo();
        gps.setTime(DateTimeUtil.getTimsStampToyymmddhhmmss(time));
        gps.setAlarm(0L);
        // 808状态位: bit1定位, bit2南纬, bit3西经
        gps.setStatus((long) (("A".equals(f.get(1)) ? 2 : 0) | (lat < 0 ? 4 : 0) | (lon < 0 ? 8 : 0)));
        gps.setOriginalLatitude(MathUtil.formatLatLonDouble(Math.abs(lat)));
        gps.setOriginalLongitude(MathUtil.formatLatLonDouble(Math.abs(lon)));
        // The converter receives absolute degrees scaled by 1,000,000 and truncated. The array it
        // returns holds latitude first, then longitude.
        Double[] array = GpsDataTranslate.transform((long) (Math.abs(lat) * 1000000), (long) (Math.abs(lon) * 1000000));
        gps.setLatitude(array[0]);
        gps.setLongitude(array[1]);
        // Knots times 1.852, rounded to one decimal, gives km/h: 10 knots gives 18.5. Empty speed
        // or course fields become 0.
        gps.setSpeed(f.get(6).isEmpty() ? 0 : MathUtil.formatDouble(Double.parseDouble(f.get(6)) * 1.852, 1));
        gps.setDirection(f.get(7).isEmpty() ? 0 : Double.parseDouble(f.get(7)));
        gps.setLocationType(ConstantUtil.LOCATION_TYPE_GPS);

        // This can be null if the binding was dropped from the cache after login.
        MonitorInfo monitorInfo = registerManager.getRegisteredMonitor(device);
        LocationInfo position = LocationInfoUtil.getT808Location(gps, monitorInfo);
        LocationStromInfo locationStromInfo = LocationInfoUtil.LocationToStrom(position, gps.getOriginalLongitude(), gps.getOriginalLatitude(), null, null);
        webClientManager.sendLocationToWeb(device, locationStromInfo, msgUtil.getGpsMsgHead());
    }

    /**
     * Splits at degreeLen characters into whole degrees and decimal minutes. A value shorter than
     * degreeLen throws.
     */
    private double degree(String value, int degreeLen) {
        return Integer.parseInt(value.substring(0, degreeLen)) + Double.parseDouble(value.substring(degreeLen)) / 60;
    }
}
