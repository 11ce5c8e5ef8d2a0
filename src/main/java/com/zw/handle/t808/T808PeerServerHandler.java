/*
 * Handles one decoded T808 message that arrives over a peer-platform connection. Devices that
 * RegisterManager reports as unregistered are rejected with an ack, and their channel is closed
 * when multi-connection is enabled. Otherwise an OnlineDevice is found or created, marked
 * forward-online and authenticated, and for ids other than 256 it must pass clickDevice and have a
 * registered monitor. The message id then selects a T808MessageUtil handler. A finally block
 * refreshes the device heartbeat for ids outside a fixed set, even after an early return or an
 * exception.
 */
package com.zw.handle.t808;

import com.zw.common.config.SystemConfig;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.T808Util;
import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.protocol.util.T808MessageUtil;

import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T808PeerServerHandler {

	@Autowired
	private RegisterManager registerManager;

	@Autowired
	private T808MessageUtil t808MessageUtil;

	@Autowired
	private DeviceManager deviceManager;

	@Autowired
	private SystemConfig systemConfig;

	private static final Logger logger = LoggerFactory.getLogger(T808PeerServerHandler.class);

	public void handle(ChannelHandlerContext ctx, T808Message msg) {
		// Runs before any other step and uses the remote address text as the key, so it applies to
		// every message, rejected ones included.
		registerManager.invalidateChannel(ctx.channel().remoteAddress().toString());
		T808MsgHead head = msg.getMsgHead();
		String deviceType = head.getDeviceType();
		Integer msgId = head.getMsgID();
		OnlineDevice onlineDevice = null;
		try {
			String mobile = head.getMobile();
			if (registerManager.isUnregisterd(mobile, deviceType)) {
				logger.info("监控对象:{}|{},在平台未进行业务绑定，拒绝数据接收", mobile, head.getDeviceType());
				// Id 256 is answered through deviceRegisterAck with result 4; every other id gets
				// a common ack with result 1.
				if (msgId.intValue() == 256) {
					t808MessageUtil.deviceRegisterAck(4, msg.getMsgHead(), ctx.channel(), null);
				} else {
					T808Util.commonAck(ctx.channel(), msg.getMsgHead(), 1);
				}
				if (systemConfig.isMultiConnctionEnable()) {
					ctx.channel().close();
				}
				return;
			}
			// A missing device is created with both its SIM number and its identification set to
			// the header mobile. It is stored through DeviceManager so that later messages find
			// it.
			onlineDevice = deviceManager.getOnlineDeviecByIdentAndType(mobile, deviceType);
			if (Objects.isNull(onlineDevice)) {
				onlineDevice = new OnlineDevice();
				onlineDevice.setDeviceType(deviceType);
				onlineDevice.setChannel(ctx.channel());
				onlineDevice.setSimcardNumber(mobile);
				onlineDevice.setIdentification(mobile);
				deviceManager.refreshOnlineDevice(onlineDevice);
			}
			deviceManager.refreshForwardOnLinStatus(mobile, deviceType);
			t808MessageUtil.printLog("第三方接入", msg, msgId, onlineDevice);
			if (t808MessageUtil.checkNullBody(msg, onlineDevice, ctx)) {
				return;
			}
			if (Objects.nonNull(onlineDevice)) {
				// Devices reached through a peer platform are marked authenticated here, before
				// any auth message is handled.
				onlineDevice.setAuth(true);
			}
			MonitorInfo monitorInfo = null;
			// Id 256 skips clickDevice and the monitor check and goes straight to registerRecv.
			// For other ids, a true clickDevice result ends handling.
			if (!Objects.equals(256, msgId)) {
				boolean clickResult = registerManager.clickDevice("第三方接入", onlineDevice, ctx.channel(), mobile, false, true);
				if (clickResult) {
					return;
				}
				monitorInfo = registerManager.getRegisteredMonitor(mobile, deviceType);
				if (Objects.isNull(monitorInfo)) {
					logger.info("监控对象:{}|{},平台无设备绑定信息，拒绝数据接收", mobile, head.getDeviceType());
					T808Util.commonAck(ctx.channel(), msg.getMsgHead(), 1);
					if (systemConfig.isMultiConnctionEnable()) {
						ctx.channel().close();
					}
					return;
				}
			}
			switch (msgId) {
				case 256:
					t808MessageUtil.registerRecv(ctx, msg);
					break;
				case 3:
					t808MessageUtil.logout(ctx.channel(), onlineDevice, msg, systemConfig.isMultiConnctionEnable());
					break;
				case 258:
					t808MessageUtil.authDevice(ctx, msg, onlineDevice, systemConfig.isMultiConnctionEnable());
					break;
				case 512:
				case 513:
				case 1796:
					t808MessageUtil.t808LocationHandle(msg, onlineDevice, ctx);
					break;
				case 260:
				case 263:
				case 264:
				case 769:
				case 770:
				case 771:
				case 1280:
				case 1792:
				case 1793:
				case 1794:
				case 1798:
				case 2048:
				case 2053:
				case 2304:
				case 3600:
				case 3601:
				case 3602:
				case 3617:
				case 3618:
				case 4101:
				case 4613:
				case 4614:
				case 4616:
					t808MessageUtil.currencyHandle(msg, onlineDevice, true, ctx);
					break;
				// Ids 1 and 2 pass false as the flag, where the ids above pass true.
				case 1:
				case 2:
					t808MessageUtil.currencyHandle(msg, onlineDevice, false, ctx);
					break;
				case 2049: {
					t808MessageUtil.multimediaAck(onlineDevice, msg, ctx.channel());
				}
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			logger.error("T808同级接入异常:{}", ex.getMessage(), ex);
		} finally {
			// Runs after early returns and caught exceptions too. onlineDevice is still null here
			// when the unregistered branch returned.
			switch (msgId) {
				case 3:
				case 256:
				case 258:
				case 512:
				case 513:
				case 1796:
					break;
				default:
					t808MessageUtil.deviceHeart(msgId, onlineDevice, ctx.channel());
					break;
			}
		}
	}
}
