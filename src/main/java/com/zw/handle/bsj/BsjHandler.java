/*
 * Handles decoded UDP messages from one device type and answers each to the packet's sender over
 * the same channel. Every call builds an OnlineDevice from the message, lets RegisterManager
 * decide whether to stop, marks the device online, then dispatches on the message ID. For
 * location-bearing IDs, position may fill latitude and longitude from cell and WiFi lookups
 * through GouldUtil. handlePosition then converts the GpsInfo into a LocationStromInfo and sends
 * it to the web client. Replies are encoded with a new BsjEncoder each time.
 */
package com.zw.handle.bsj;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.bsj.BsjMessage;
import com.zw.common.domain.bsj.GpsInfo;
import com.zw.common.domain.db.LbsInfo;
import com.zw.common.domain.db.WifiInfo;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.message.LocationInfo;
import com.zw.common.domain.message.LocationInfoUtil;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.t808.body.LbsMsg;
import com.zw.common.domain.t808.body.WiFiMsg;
import com.zw.common.domain.t808.body.f3.LbsData;
import com.zw.common.domain.t808.body.f3.WifisData;
import com.zw.common.utils.ConstantUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.gould.GouldUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebClientManager;
import com.zw.protocol.bsj.coder.factory.BsjEncoder;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * @DESCRIPTION 博实结处理
 **/
@Component
public class BsjHandler {
	private Logger log = LoggerFactory.getLogger(BsjHandler.class);
	@Autowired
	private MsgUtil msgUtil;
	@Autowired
	private GouldUtil gouldUtil;
	@Autowired
	private WebClientManager webClientManager;
	@Autowired
	private RegisterManager registerManager;
	@Autowired
	private DeviceManager deviceManager;

	/**
	 * Fixed type code stamped on every OnlineDevice built by handle.
	 */
	private String deviceType = "8";

	/**
	 * Exceptions from any step are caught and logged here, so the declared throws never reaches
	 * the caller; IDs outside the switch still mark the device online but get no reply.
	 */
	public void handle(ChannelHandlerContext ctx, BsjMessage message, DatagramPacket packet) throws Exception {
		try {
			int msgID = message.getMsgID();
			String simIp = message.getSimIp();

			OnlineDevice device = new OnlineDevice();
			device.setDeviceType(deviceType);
			device.setChannel(ctx.channel());
			device.setIdentification(simIp);
			device.setAuth(true);
			device.setSimcardNumber(message.getTempSimNum());

			// A true result ends processing before the monitor lookup and before the device is
			// added online.
			if (registerManager.clickDevice("博实结", device, simIp, ctx.channel())){
				return;
			}
			MonitorInfo monitorInfo = registerManager.getRegisteredMonitor(device);
			deviceManager.addOnline(device);

			switch (msgID) {
				// The acknowledgement is written before position runs, so the device still gets
				// its reply if position throws.
				case 0x80:
				case 0x8E:
					toDeviceCommonAck(message, ctx.channel(), packet);
					position(device, message, monitorInfo);
					break;
				case 0x85:
					toDeviceCommonAck(message, ctx.channel(), packet);
					break;
				// The reply reuses the incoming message with its ID changed to 0xD7, encoded after
				// position, so the echoed body carries the coordinates and status position wrote
				// into the GpsInfo.
				case 0xD6:
					position(device, message, monitorInfo);
					message.setMsgID(0xD7);
					ctx.channel().writeAndFlush(new DatagramPacket(new BsjEncoder().encode(message), (InetSocketAddress) packet.sender()));
					break;
			}
		} catch (Exception ex) {
			log.error("博实结处理Handler异常:{}", ex.getMessage(), ex);
		}
	}

	/**
	 * Builds reply ID 0x21 with the incoming check value and a JSON body holding the original
	 * signalling and sub-signalling IDs.
	 */
	private void toDeviceCommonAck(BsjMessage message, Channel channel, DatagramPacket packet) {
		BsjMessage ack = new BsjMessage();
		ack.setMsgID(0x21);
		ack.setMsgCheck(message.getMsgCheck());
		JSONObject param = new JSONObject();
		param.put("signallingId", message.getMsgID());
		param.put("subSignallingId", message.getSubSignallingId());
		ack.setMsgBody(param);
		channel.writeAndFlush(new DatagramPacket(new BsjEncoder().encode(ack), (InetSocketAddress) packet.sender()));
	}

	/**
	 * Converts cells and WiFi into lookup records while raising info's signal strength to the
	 * highest RSSI seen, then queries GouldUtil; with no cells it returns an empty JSONObject, so
	 * WiFi alone is never looked up.
	 */
	private JSONObject lbsWifiToPosition(OnlineDevice device, GpsInfo info, List<LbsMsg> lbsMsgs) {
		List<LbsInfo> lbsInfos = new ArrayList<>();
		List<WifiInfo> wifiInfos = new ArrayList<>();
		List<LbsMsg> singLbs = info.getSingleLBS();
		List<WiFiMsg> wiFiMsgs = info.getWifis();
		// Updates use <=, so a reading replaces signal only when it is at least the current value;
		// starting from 0, an RSSI of -70 fails 0 <= -70 and leaves info's strength untouched.
		int signal = 0;

		if (null != singLbs && !singLbs.isEmpty() && signal <= singLbs.get(0).getRSSI()) {
			signal = singLbs.get(0).getRSSI();
			info.setSignalStrength(signal);
		}

		if (lbsMsgs != null && !lbsMsgs.isEmpty()) {
			// The first cell is copied first, and its RSSI is applied only when non-null.
			LbsInfo nearby = new LbsInfo();
			nearby.setCountryCode(lbsMsgs.get(0).getMCC());
			nearby.setMnc(lbsMsgs.get(0).getMNC());
			nearby.setAreaCode(lbsMsgs.get(0).getLAC());
			nearby.setCellId(lbsMsgs.get(0).getCI());
			if(null!=lbsMsgs.get(0).getRSSI()){
				nearby.setSignalStrength(lbsMsgs.get(0).getRSSI());
			}
			if (signal <= nearby.getSignalStrength()) {
				signal = nearby.getSignalStrength();
				info.setSignalStrength(signal);
			}
			lbsInfos.add(nearby);
			// With three cells the loop adds cells 1 and 2 after cell 0; with one cell it starts
			// at 0, so lbsInfos holds that cell twice.
			int index = 1;
			if (lbsMsgs.size() == 1)
				index = 0;
			for (int i = index; i < lbsMsgs.size(); i++) {
				nearby = new LbsInfo();
				nearby.setCountryCode(lbsMsgs.get(i).getMCC());
				nearby.setMnc(lbsMsgs.get(i).getMNC());
				nearby.setAreaCode(lbsMsgs.get(i).getLAC());
				nearby.setCellId(lbsMsgs.get(i).getCI());
				if(null!=lbsMsgs.get(i).getRSSI()){
					nearby.setSignalStrength(lbsMsgs.get(i).getRSSI());
				}
				if (signal <= nearby.getSignalStrength()) {
					signal = nearby.getSignalStrength();
					info.setSignalStrength(signal);
				}
				lbsInfos.add(nearby);
			}
		}

		if (wiFiMsgs != null && !wiFiMsgs.isEmpty()) {
			//WiFi information is converted to WifiInfo format
			for (WiFiMsg wiFiMsg : wiFiMsgs) {
				// The JSON round trip maps WiFiMsg fields onto WifiInfo by matching property
				// names.
				WifiInfo wifiInfo = JSON.parseObject(JSON.toJSONString(wiFiMsg), WifiInfo.class);
				// This compares against info's current strength rather than the local signal
				// variable.
				if (null != wifiInfo.getRssi() && info.getSignalStrength() <= wifiInfo.getRssi()) {
					info.setSignalStrength(wifiInfo.getRssi());
				}
				wifiInfos.add(wifiInfo);
			}
		}
		// lbsInfos is created non-null above, so this reduces to a non-empty check.
		if (!Objects.isNull(lbsInfos) && !CollectionUtils.isEmpty(lbsInfos)) {
			JSONObject result = null;
			// With no WiFi entries, a cell-only lookup is made and tagged LOCATION_TYPE_LBS;
			// otherwise a combined lookup is tagged LOCATION_TYPE_LBS_WIFI.
			if (wifiInfos.size() == 0) {
				//It is the LBS information for base station query
				result = gouldUtil.lbsToPosition(device.getDeviceNumber(), lbsInfos);
				result.put("locationType", ConstantUtil.LOCATION_TYPE_LBS);
			} else {
				// The WiFi and LBS information of the base station are queried
				result = gouldUtil.lbsWifiToPosition(device.getDeviceNumber(), lbsInfos, wifiInfos);
				result.put("locationType", ConstantUtil.LOCATION_TYPE_LBS_WIFI);
			}
			return result;
		} else {
			return new JSONObject();
		}
	}

	private void position(OnlineDevice device, BsjMessage msg, MonitorInfo monitorInfo) throws Exception {
		GpsInfo info = (GpsInfo) msg.getMsgBody();
		// A lookup is attempted only when this bit test on the antenna value returns 0; otherwise
		// the reported coordinates are kept.
		int gps = ConverUtil.binaryIntegerWithOne(info.getAntenna(), 7);
		if (gps == 0) {
			List<LbsMsg> lbsMsgs = info.getManyLBS();
			// Falls back to the single-cell list when the multi-cell list is null or empty.
			if (Objects.isNull(lbsMsgs) || lbsMsgs.isEmpty()) {
				lbsMsgs = info.getSingleLBS();
			}
			// When both lists are null no lookup is made; a result without "latitude" also leaves
			// coordinates and locationType unchanged.
			if (lbsMsgs != null) {//If the base station is present, LBS or WiFi calibration is needed
				JSONObject json = this.lbsWifiToPosition(device, info, lbsMsgs);
				if (Objects.nonNull(json) && json.containsKey("latitude")) {
					Double latitude = json.getDouble("latitude");
					Double longitude = json.getDouble("longitude");
					info.setLatitude(latitude);
					info.setLongitude(longitude);
					info.setLocationType(json.getInteger("locationType"));
				}
			}
		}
		// Any status below 3 is raised to 3, so every forwarded position has status at least 3
		// whether or not a lookup succeeded.
		if (info.getStatus() < 3) {
			info.setStatus(3);//Mark the positioning as valid
		}
		handlePosition(info, device, monitorInfo);
	}

	/**
	 * Packs all cells into one LbsData and the WiFi list into one WifisData, set even when the
	 * device sent no WiFi list. The original coordinates are passed alongside the possibly
	 * replaced ones.
	 */
	private void handlePosition(GpsInfo gpsInfo, OnlineDevice device, MonitorInfo monitorInfo) throws Exception {
		List<LbsData> lbsData = getLbsData(gpsInfo.getSingleLBS(), gpsInfo.getManyLBS());
		List<WifisData> wiFiMsgs = new ArrayList<>();
		WifisData wifisData = new WifisData();
		wifisData.setWiFiMsg(gpsInfo.getWifis());
		wiFiMsgs.add(wifisData);
		LocationInfo position = LocationInfoUtil.getBSJLocation(gpsInfo, monitorInfo);//Convert to standard location information
		LocationStromInfo locationStromInfo = LocationInfoUtil.LocationToStrom(position, gpsInfo.getOriginalLongitude(), gpsInfo.getOriginalLatitude(), lbsData, wiFiMsgs);//Encapsulated location information is obtained
		webClientManager.sendLocationToWeb(device, locationStromInfo, msgUtil.getGpsMsgHead());
	}

	/**
	 * Single cells come before multi-cell entries, and null or empty lists are skipped. The result
	 * always holds exactly one LbsData, whose list may be empty.
	 */
	private  List<LbsData> getLbsData(List<LbsMsg> singleLBS, List<LbsMsg> manyLBS) {
		List<LbsMsg> list = new ArrayList<>();
		if(null!=singleLBS&&singleLBS.size()!=0){
			list.addAll(singleLBS);
		}
		if(null!=manyLBS&&manyLBS.size()!=0){
			list.addAll(manyLBS);
		}
		LbsData lbsData = new LbsData();
		lbsData.setLbsMsg(list);
		List<LbsData> lbsDataList = new ArrayList<>();
		lbsDataList.add(lbsData);
		return lbsDataList;
	}
}
