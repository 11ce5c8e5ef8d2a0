package com.zw.handle;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.zw.common.component.AbstractManager;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.component.LoggerMessage;
import com.zw.dao.VehicleDao;
import com.zw.queue.UnknowDeviceQueue;

import io.netty.channel.Channel;
import io.netty.channel.socket.DatagramChannel;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Bound monitors (identification_deviceType -> MonitorInfo, loaded from the binding table on a miss),
 * devices known to have no binding, and links that were opened but have not sent data yet.
 */
@Component
public class RegisterManager extends AbstractManager {
    private static final Logger log = LoggerFactory.getLogger(RegisterManager.class);

    /** Links from one IP that may wait for their first data within a minute before the IP is refused. */
    private static final int LINK_LIMIT = 200;

    @Value("${caffeine.size}")
    private Integer caffeineSize;

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private VehicleDao vehicleDao;

    private Cache<String, MonitorInfo> registered;

    private Cache<String, String> unregistered;

    private Cache<String, String> links;

    @PostConstruct
    public void init() {
        registered = Caffeine.newBuilder().maximumSize(caffeineSize).build();
        unregistered = Caffeine.newBuilder().maximumSize(caffeineSize).build();
        links = Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterWrite(1, TimeUnit.MINUTES).build();
    }

    private static String key(String identification, String deviceType) {
        return identification + "_" + deviceType;
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public MonitorInfo getRegisteredMonitor(OnlineDevice device) {
        return getRegisteredMonitor(device.getIdentification(), device.getDeviceType());
    }

    public MonitorInfo getRegisteredMonitor(String identification, String deviceType) {
        String key = key(identification, deviceType);
        MonitorInfo monitorInfo = registered.getIfPresent(key);
        if (Objects.nonNull(monitorInfo) || Objects.nonNull(unregistered.getIfPresent(key))) {
            return monitorInfo;
        }
        monitorInfo = registered.get(key, k -> vehicleDao.findBindMonitor(identification, deviceType));
        if (Objects.isNull(monitorInfo)) {
            UnknowDeviceQueue.put(key);
        }
        return monitorInfo;
    }

    public void putRegisteredDevice(String identification, MonitorInfo monitorInfo) {
        registered.put(key(identification, monitorInfo.getDeviceType()), monitorInfo);
    }

    public void removeRegisteredDevice(String identification, String deviceType) {
        registered.invalidate(key(identification, deviceType));
    }

    public void initMonitorInfo() {
        List<MonitorInfo> monitors = vehicleDao.findAllBindMonitors();
        registered.invalidateAll();
        unregistered.invalidateAll();
        monitors.forEach(info -> registered.put(key(info.getIdentification(), info.getDeviceType()), info));
        log.info("加载监控对象绑定关系:{}条", monitors.size());
    }

    /** Called by UnknowDeviceWorker for a device that missed its binding. */
    public void putUnregistered(String key) {
        if (Objects.isNull(registered.getIfPresent(key))) {
            unregistered.put(key, key);
        }
    }

    public boolean isUnregisterd(String identification, String deviceType) {
        return Objects.nonNull(unregistered.getIfPresent(key(identification, deviceType)));
    }

    public void invaliedUnregistered(String identification, String deviceType) {
        unregistered.invalidate(key(identification, deviceType));
    }

    public void clearUnregisteredDevice() {
        unregistered.invalidateAll();
    }

    public void removeMonitorObdInfoCache(String identification) {
        // no OBD data is cached per device by this server
    }

    public boolean clickDevice(String protocolTitle, OnlineDevice device, String mobile, Channel channel) {
        return clickDevice(protocolTitle, device, channel, mobile, true, true);
    }

    /**
     * Returns true when the device's data is refused: not online (registered/authenticated), or
     * (checkBind) no longer bound. With isClose the channel is closed, but never a shared UDP channel.
     */
    public boolean clickDevice(String protocolTitle, OnlineDevice device, Channel channel, String mobile, boolean isClose,
            boolean checkBind) {
        String template;
        if (Objects.isNull(device)) {
            template = LoggerMessage.NO_REGISTER_LOG;
        } else if (!device.isAuth()) {
            template = LoggerMessage.NO_AUTH_LOG;
        } else if (checkBind && Objects.isNull(getRegisteredMonitor(device))) {
            template = LoggerMessage.NO_BIND_MONITOR_LOG;
        } else {
            return false;
        }
        log.info(template, protocolTitle, channel, mobile);
        if (isClose && !(channel instanceof DatagramChannel)) {
            channel.close();
        }
        return true;
    }

    /**
     * A registration or authentication arriving on a new channel: the new channel is kept, the old
     * one (with isClose) unlinked and closed.
     */
    public void checkChannelRepeat(String protocolTitle, OnlineDevice device, Channel channel, boolean isClose) {
        if (Objects.isNull(device) || Objects.isNull(device.getChannel()) || device.getChannel() == channel) {
            return;
        }
        Channel old = device.getChannel();
        log.info(LoggerMessage.CHANNEL_CHANGE, protocolTitle, device.getIdentification(), channel, old);
        if (isClose) {
            deviceManager.invalChannelOnline(old.remoteAddress().toString());
            old.close();
        }
    }

    public void accessChannel(Channel channel, String protocolTitle) {
        links.put(channel.remoteAddress().toString(), protocolTitle);
    }

    public void invalidateChannel(String remoteAddress) {
        links.invalidate(remoteAddress);
    }

    /** True when too many links from the channel's IP are waiting for their first data. */
    public boolean checkLinkIp(Channel channel) {
        String prefix = "/" + ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress() + ":";
        long waiting = links.asMap().keySet().stream().filter(address -> address.startsWith(prefix)).count();
        if (waiting >= LINK_LIMIT) {
            log.warn("{}:{}个链接未上传数据", prefix, waiting);
            return true;
        }
        return false;
    }

    @Override
    public void cacheUselessClear() {
        registered.cleanUp();
        unregistered.cleanUp();
        links.cleanUp();
    }
}
