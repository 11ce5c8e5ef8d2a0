/*
 * Turns cell-tower and Wi-Fi readings into a longitude and latitude by calling an HTTP positioning
 * service whose base url and key come from configuration. The device-level overload collects
 * towers and access points from a T808GpsInfo and calls the list-level overload. It then writes
 * any result back into that same object along with a location type. Errors from the network, the
 * parsing or the format are logged and yield an empty JSONObject, so callers test for the
 * "latitude" key instead of catching exceptions.
 */
package com.zw.gould;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.db.LbsInfo;
import com.zw.common.domain.db.WifiInfo;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.utils.ConstantUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class GouldUtil {
    private static final Logger log = LoggerFactory.getLogger(GouldUtil.class);

    @Value("${gould.url}")
    private String url;
    @Value("${gould.key}")
    private String key;

    /**
     * The lookup is a blocking call, so these timeouts (2 s connect, 3 s read) cap how long the
     * calling message handler can stall.
     */
    private final RestTemplate restTemplate = new RestTemplateBuilder()
            .setConnectTimeout(Duration.ofSeconds(2)).setReadTimeout(Duration.ofSeconds(3)).build();

    /**
     * A cell-only lookup: the empty Wi-Fi list also makes accesstype 0.
     */
    public JSONObject lbsToPosition(String deviceNumber, List<LbsInfo> lbsInfos) {
        return lbsWifiToPosition(deviceNumber, lbsInfos, Collections.emptyList());
    }

    // AMap hardware positioning: bts/nearbts "mcc,mnc,lac,cellid,signal", macs "mac,signal,ssid" joined by '|';
    // the answer's result.location is "lng,lat" (result.type 0: no position)
    public JSONObject lbsWifiToPosition(String deviceNumber, List<LbsInfo> lbsInfos, List<WifiInfo> wifiInfos) {
        JSONObject position = new JSONObject();
        // Each tower becomes one string: country 460, mnc 0, lac 4096, cell 1234 and signal -70
        // give "460,0,4096,1234,-70".
        List<String> bts = lbsInfos.stream().map(lbs -> lbs.getCountryCode() + "," + lbs.getMnc() + ","
                + lbs.getAreaCode() + "," + lbs.getCellId() + "," + lbs.getSignalStrength()).collect(Collectors.toList());
        // The trailing comma leaves the ssid empty: two access points give "m1,-60,|m2,-72,", and
        // no Wi-Fi gives "".
        String macs = wifiInfos.stream().map(wifi -> wifi.getMac() + "," + wifi.getRssi() + ",").collect(Collectors.joining("|"));
        try {
            // The first tower is sent as bts and the rest, joined by '|', as nearbts. Math.min
            // keeps subList valid on an empty list, so bts and nearbts are then both "".
            String body = restTemplate.getForObject(url + "/position?accesstype={type}&imei={imei}&cdma=0&bts={bts}"
                            + "&nearbts={nearbts}&macs={macs}&output=json&key={key}", String.class, wifiInfos.isEmpty() ? 0 : 1,
                    deviceNumber, bts.isEmpty() ? "" : bts.get(0), String.join("|", bts.subList(Math.min(1, bts.size()), bts.size())),
                    macs, key);
            JSONObject result = JSON.parseObject(body).getJSONObject("result");
            // Only a non-"0" type that has a location is accepted. "116.48,39.99" splits into
            // longitude 116.48 and latitude 39.99, and a location without a comma throws into the
            // catch.
            if (Objects.nonNull(result) && !"0".equals(result.getString("type")) && Objects.nonNull(result.getString("location"))) {
                String[] location = result.getString("location").split(",");
                position.put("longitude", Double.valueOf(location[0]));
                position.put("latitude", Double.valueOf(location[1]));
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack, and the partly or wholly empty position
            // is returned.
            log.error("{}高德基站/WiFi定位异常:{}", deviceNumber, e.getMessage());
        }
        return position;
    }

    /**
     * Works in place on gpsInfo. It leaves the object untouched when status bit 1 is set, when
     * there is no cell or Wi-Fi data, or when the lookup finds nothing. Otherwise it overwrites
     * latitude, longitude and location type.
     */
    public void lbsWifiToPosition(OnlineDevice device, T808GpsInfo gpsInfo) {
        // bit 1 of the status word: the GPS position is fixed and kept
        if ((gpsInfo.getStatus() & 2) != 0) {
            return;
        }
        List<LbsInfo> lbsInfos = new ArrayList<>();
        List<WifiInfo> wifiInfos = new ArrayList<>();
        if (Objects.nonNull(gpsInfo.getLbsData())) {
            gpsInfo.getLbsData().stream().flatMap(data -> data.getLbsMsg().stream())
                    .forEach(msg -> {
                        LbsInfo lbs = new LbsInfo();
                        lbs.setCountryCode(msg.getMCC());
                        lbs.setMnc(msg.getMNC());
                        lbs.setAreaCode(msg.getLAC());
                        lbs.setCellId(msg.getCI());
                        lbs.setSignalStrength(msg.getRSSI());
                        lbsInfos.add(lbs);
                    });
        }
        if (Objects.nonNull(gpsInfo.getWifisData())) {
            gpsInfo.getWifisData().stream().flatMap(data -> data.getWiFiMsg().stream())
                    .forEach(msg -> {
                        WifiInfo wifi = new WifiInfo();
                        wifi.setMac(msg.getMac());
                        wifi.setRssi(msg.getRssi());
                        wifiInfos.add(wifi);
                    });
        }
        // With nothing to send, the remote call is skipped entirely.
        if (lbsInfos.isEmpty() && wifiInfos.isEmpty()) {
            return;
        }
        JSONObject position = lbsWifiToPosition(device.getIdentification(), lbsInfos, wifiInfos);
        if (position.containsKey("latitude")) {
            gpsInfo.setLatitude(position.getDouble("latitude"));
            gpsInfo.setLongitude(position.getDouble("longitude"));
            // Records whether Wi-Fi took part: cells alone give LBS, and any Wi-Fi gives LBS_WIFI.
            gpsInfo.setLocationType(wifiInfos.isEmpty() ? ConstantUtil.LOCATION_TYPE_LBS : ConstantUtil.LOCATION_TYPE_LBS_WIFI);
        }
    }
}
