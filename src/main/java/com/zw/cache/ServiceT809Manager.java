/*
 * Keeps the live link of each logged-in lower platform, keyed by its center id, and puts vehicles
 * reported over those links online in DeviceManager. A link must pass login first. Login checks
 * the credentials against the platform settings, attaches the matching settings to the channel and
 * records the channel in the link map. removeLink undoes both steps. sendToBranchByCenterId writes
 * only to channels that are in that map. Vehicles added through addOnlineMonitorInfo carry the
 * platform channel as their own, so anything written to such a device goes out over the platform
 * link.
 */
package com.zw.cache;

import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.device.AbstractDevice;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.dao.T809SettingDao;
import com.zw.handle.DeviceManager;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// 809下级平台链路(按接入码)及其上传的在线车辆
@Component
public class ServiceT809Manager {
    private static final Logger log = LoggerFactory.getLogger(ServiceT809Manager.class);

    /**
     * The settings attached to a logged-in channel. Their presence marks the channel as logged in,
     * and removeLink reads them to find which map entry to drop.
     */
    private static final AttributeKey<T809PlatformParam> PLATFORM = AttributeKey.valueOf("t809Platform");

    /**
     * Center id to current channel. Each center id holds at most one channel, because a later
     * login replaces the earlier entry.
     */
    private final Map<Integer, Channel> links = new ConcurrentHashMap<>();

    @Autowired
    private T809SettingDao t809SettingDao;

    @Autowired
    private DeviceManager deviceManager;

    // 下级平台登录校验, 返回0x1002的结果: 0成功, 2接入码不正确, 3用户没有注册, 4密码错误
    public int login(int centerId, long userId, String password, Channel channel) {
        // Reloads the settings on every call and takes the first entry whose center id matches.
        // The checks run in this order: center id, then user id, then password, and the first
        // failure decides the code. For example, a right center id and user with a wrong password
        // returns 4.
        T809PlatformParam param = t809SettingDao.getPlatFrom(null, 1).stream()
                .filter(p -> Objects.equals(p.getCenterId(), centerId)).findFirst().orElse(null);
        if (Objects.isNull(param)) {
            return 2;
        }
        if (!Objects.equals(param.getUserId(), userId)) {
            return 3;
        }
        if (!Objects.equals(param.getPassword(), password)) {
            return 4;
        }
        // Attaches the settings before the channel is published in links, so getPlatform already
        // works for any channel the map holds.
        channel.attr(PLATFORM).set(param);
        // put returns the previous channel. A second login on the same channel finds itself there
        // and closes nothing.
        Channel old = links.put(centerId, channel);
        if (Objects.nonNull(old) && old != channel) {
            log.info("809平台{}重复登录，关闭旧链路:{}", centerId, old.remoteAddress());
            old.close();
        }
        return 0;
    }

    public T809PlatformParam getPlatform(Channel channel) {
        return channel.attr(PLATFORM).get();
    }

    public void removeLink(Channel channel) {
        // getAndSet(null) makes a repeated call a no-op, because the second call sees null.
        T809PlatformParam param = channel.attr(PLATFORM).getAndSet(null);
        if (Objects.nonNull(param)) {
            // The two-argument remove drops the entry only while it still maps to this channel, so
            // a link replaced by a newer login cannot evict the newer one.
            links.remove(param.getCenterId(), channel);
        }
    }

    // 809上传的车辆挂在平台链路上线, 链路断开时随通道下线
    public void addOnlineMonitorInfo(MonitorInfo monitorInfo, Channel channel) {
        if (Objects.isNull(monitorInfo)) {
            return;
        }
        // The device is bound to the platform's channel rather than to its own socket, and it is
        // marked as authenticated directly here.
        OnlineDevice device = new OnlineDevice();
        device.setChannel(channel);
        device.setIdentification(monitorInfo.getIdentification());
        device.setDeviceType(monitorInfo.getDeviceType());
        device.setPlateColor(monitorInfo.getPlateColor());
        device.setSimcardNumber(monitorInfo.getSimcardNumber());
        device.setAuth(true);
        deviceManager.refreshOnlineDevice(device);
    }

    public AbstractDevice getOnlineDevice(MonitorInfo monitorInfo) {
        // Looks the device up by the monitor's deviceId, not by its identification.
        return deviceManager.getDeviceById(monitorInfo.getDeviceId());
    }

    public void sendToBranchByCenterId(T809Message message, int centerId) {
        Channel channel = links.get(centerId);
        // A missing or inactive link drops the message after logging it; nothing is queued or
        // retried. The message head must be non-null because the log line reads its ID.
        if (Objects.isNull(channel) || !channel.isActive()) {
            log.info("809平台{}链路不存在，消息未下发:{}", centerId, message.getMsgHead().getMsgID());
            return;
        }
        channel.writeAndFlush(message);
    }
}
