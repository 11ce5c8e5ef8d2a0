/*
 * Handles T808-format messages for the OLD_F3_2013 device type. Each call first invalidates the
 * channel's remote address in RegisterManager, then reuses the channel's OnlineDevice or registers
 * one from the header's mobile, and lets RegisterManager stop processing. A 0x01 ack is forwarded
 * to the web as a status message, and its standby entry is removed from Redis. A 0x0200 report is
 * resolved through GouldUtil, forwarded, and acknowledged; when Redis holds standby messages for
 * the mobile, those are written down the channel. Other IDs are ignored.
 */
package com.zw.handle.f3;

import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.message.LocationInfo;
import com.zw.common.domain.message.LocationInfoUtil;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t808.body.DeviceGeAck;
import com.zw.common.domain.t808.body.T808GpsInfo;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.common.utils.MsgUtil;
import com.zw.component.RedisCacheUtil;
import com.zw.gould.GouldUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebClientManager;
import com.zw.protocol.util.T808MessageUtil;

import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class F3MessageHandler {
	private Logger log = LoggerFactory.getLogger(F3MessageHandler.class);
	@Autowired
	private GouldUtil gouldUtil;
	@Autowired
	private MsgUtil msgUtil;
	@Autowired
	private WebClientManager webClientManager;
	@Autowired
	private DeviceManager deviceManager;
	@Autowired
	private RegisterManager registerManager;
	@Autowired
	private RedisCacheUtil redisCacheUtil;
	@Autowired
	private T808MessageUtil t808MessageUtil;

	private final String deviceType = JttProtocolTypeEnum.OLD_F3_2013.getType();

	public void handle(ChannelHandlerContext ctx, T808Message msg) throws Exception {
		// This runs for every message, including ones that clickDevice later stops.
		registerManager.invalidateChannel(ctx.channel().remoteAddress().toString());
		T808MsgHead head = msg.getMsgHead();
		Integer msgId = head.getMsgID();
		String mobile = head.getMobile();

		OnlineDevice device = deviceManager.getDeviceByChannel(ctx.channel());
		if (Objects.isNull(device)) {
			// Registration happens only when no device is bound to this channel yet; it returns
			// null when no monitor is found or addOnline fails.
			device = register(head, ctx);
		}

		t808MessageUtil.printLog("F3超待", msg, msgId, device);
		if (registerManager.clickDevice("F3超待", device, ctx.channel(), mobile, false, true)){
			return;
		}
		MonitorInfo monitorInfo = registerManager.getRegisteredMonitor(device);

		switch (msgId) {
			case 0x01:
				// The standby entry is removed by the answered message ID and serial taken from
				// the ack body.
				DeviceGeAck ack = (DeviceGeAck) msg.getMsgBody();
				webClientManager.sendStatusMsgToWeb(msgUtil.getMsg(msg, monitorInfo), device.getDeviceId());
				redisCacheUtil.removeStandByMsgId(RedisCacheUtil.STANDBY_TYPE_F3, mobile, ack.getAnswerIDACK(), ack.getMsgSNACK());
				break;
			case 0x0200:
				// The position is forwarded before the acknowledgement, and the acknowledgement's
				// Redis check decides whether cached messages are flushed.
				positionalHandle(msg, device, monitorInfo);
				boolean isCache = common(device, msg.getMsgHead());
				if (isCache) {
					getSendCacheMessage(ctx, mobile);
				}
				break;
			default:
				break;
		}
	}

	private void positionalHandle(T808Message msg, OnlineDevice device, MonitorInfo monitorInfo) throws Exception {
		T808GpsInfo gpsInfo = (T808GpsInfo) msg.getMsgBody();
		// The lookup's return value is not used; the same gpsInfo object is put back as the body.
		gouldUtil.lbsWifiToPosition(device, gpsInfo);
		msg.setMsgBody(gpsInfo);
		handlePosition(msg, device, monitorInfo);
	}

	private void handlePosition(T808Message msg, OnlineDevice device, MonitorInfo monitorInfo) throws Exception {
		T808GpsInfo gpsInfo = (T808GpsInfo) msg.getMsgBody();
		LocationInfo position = LocationInfoUtil.getF3Location(gpsInfo, monitorInfo);//转换成标准的位置信息
		LocationStromInfo locationStromInfo = LocationInfoUtil.LocationToStrom(position, gpsInfo.getOriginalLongitude(), gpsInfo.getOriginalLatitude(), gpsInfo.getLbsData(), gpsInfo.getWifisData());//获取封装好的位置信息
		locationStromInfo.setElecData(gpsInfo.getElectricityCheck());
		// The outgoing head carries the serial number of the incoming message.
		webClientManager.sendLocationToWeb(device, locationStromInfo, msgUtil.getGpsMsgHead(msg.getMsgHead().getMsgSN()));

		long gpsTime = DateTimeUtil.getSecondTime(gpsInfo.getTime());
		long sysTime = DateTimeUtil.getNowSecondTimestamp();
		// A fix 120 s or more older than the system clock triggers an LBS timing message; for
		// example, a fix 119 s old sends nothing.
		if (sysTime - gpsTime >= 120) {
			device.writeAndFlush(t808MessageUtil.createLbsTimingMessage(device));
		}
	}

	private void getSendCacheMessage(ChannelHandlerContext ctx, String mobile) {
		// Cached messages are written in the order returned; nothing here removes them from Redis.
		redisCacheUtil.getT808MessageByMobile(RedisCacheUtil.STANDBY_TYPE_F3, mobile).forEach(message -> ctx.channel().writeAndFlush(message));
	}

	private boolean common(OnlineDevice device, T808MsgHead head) {
		boolean isCache = redisCacheUtil.checkStandbyMessage(RedisCacheUtil.STANDBY_TYPE_F3, head.getMobile());
		// The ack result is 0xff when standby messages exist and 0 otherwise, and an ack is sent
		// in both cases.
		int regRet = isCache ? 0xff : 0;
		t808MessageUtil.DeviceCommonAck(device, head, regRet);
		return isCache;
	}

	private OnlineDevice register(T808MsgHead head, ChannelHandlerContext ctx) {
		String mobile = head.getMobile();
		OnlineDevice device = new OnlineDevice();
		device.setSimcardNumber(mobile);
		device.setChannel(ctx.channel());
		device.setDeviceType(deviceType);
		device.setAuth(true);
		device.setIdentification(mobile);
		// Any cached entry for this mobile and type is removed before the monitor lookup.
		deviceManager.removeCache(mobile, deviceType);
		MonitorInfo monitorInfo = registerManager.getRegisteredMonitor(device);
		if (Objects.isNull(monitorInfo)) {
			return null;
		}
		// The device is returned only when a monitor is registered and addOnline returns true.
		device.setMonitorName(monitorInfo.getMonitorName());
		if (deviceManager.addOnline(device)) {
			return device;
		}
		return null;
	}

}
