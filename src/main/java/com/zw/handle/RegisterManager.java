/*
 * Keeps three Caffeine caches keyed by device identity: bound monitor objects, keys known to have
 * no binding, and remote addresses of connections that have not yet sent data.
 * getRegisteredMonitor reads the first two before falling back to the binding table, and
 * initMonitorInfo reloads all bindings and wipes the negative cache. clickDevice gates incoming
 * data on registration, authentication and binding. accessChannel, invalidateChannel and
 * checkLinkIp together refuse an IP that holds too many silent connections. The caches are built
 * in init, so the cache-backed methods need that post-construct step to have run.
 */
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

// 绑定关系(标识_设备类型 -> 监控对象，未命中时查绑定表)、无绑定的设备、已连接但未上传数据的链接
@Component
public class RegisterManager extends AbstractManager {
    private static final Logger log = LoggerFactory.getLogger(RegisterManager.class);

    // 同一IP一分钟内未上传数据的链接上限，达到后拒绝该IP
    private static final int LINK_LIMIT = 200;

    @Value("${caffeine.size}")
    private Integer caffeineSize;

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private VehicleDao vehicleDao;

    /**
     * The positive cache has no expiry, so entries leave only by size eviction, by invalidation or
     * on reload.
     */
    private Cache<String, MonitorInfo> registered;

    /**
     * The negative cache makes lookups return null without a DAO query. The key is also stored as
     * the value.
     */
    private Cache<String, String> unregistered;

    /**
     * accessChannel adds an address and invalidateChannel removes it on data. The one-minute write
     * expiry drops silent addresses, so checkLinkIp counts only connections opened within the last
     * minute.
     */
    private Cache<String, String> links;

    @PostConstruct
    public void init() {
        registered = Caffeine.newBuilder().maximumSize(caffeineSize).build();
        unregistered = Caffeine.newBuilder().maximumSize(caffeineSize).build();
        links = Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterWrite(1, TimeUnit.MINUTES).build();
    }

    /**
     * Identification "864123" with type "6" gives "864123_6". All three caches and
     * UnknowDeviceQueue use this form.
     */
    private static String key(String identification, String deviceType) {
        return identification + "_" + deviceType;
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public MonitorInfo getRegisteredMonitor(OnlineDevice device) {
        return getRegisteredMonitor(device.getIdentification(), device.getDeviceType());
    }

    /**
     * A positive hit returns the monitor, and a negative hit returns null with no query. Otherwise
     * the DAO loads the binding. Caffeine stores nothing for a null load, so the key is queued as
     * unknown and the DAO is asked again next time, unless putUnregistered has marked the key.
     */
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

    /**
     * The query runs before the caches are cleared, so a failing query leaves the old entries in
     * place. Between the clear and the re-puts, concurrent lookups miss and fall through to the
     * DAO.
     */
    public void initMonitorInfo() {
        List<MonitorInfo> monitors = vehicleDao.findAllBindMonitors();
        registered.invalidateAll();
        unregistered.invalidateAll();
        monitors.forEach(info -> registered.put(key(info.getIdentification(), info.getDeviceType()), info));
        log.info("加载监控对象绑定关系:{}条", monitors.size());
    }

    /**
     * Skipped while a binding is cached for the key, so this path never marks a bound device as
     * unbound.
     */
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
        // 本服务不缓存OBD数据
    }

    public boolean clickDevice(String protocolTitle, OnlineDevice device, String mobile, Channel channel) {
        return clickDevice(protocolTitle, device, channel, mobile, true, true);
    }

    // 拒绝数据时返回true: 未注册、未鉴权或(checkBind)无绑定；isClose时关闭通道(UDP共用通道不关)
    public boolean clickDevice(String protocolTitle, OnlineDevice device, Channel channel, String mobile, boolean isClose,
            boolean checkBind) {
        // Checks run in order (null device, then auth, then binding if checkBind), and the first
        // failure picks the log template. The binding check may query the DAO through
        // getRegisteredMonitor.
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

    // 注册、鉴权来自新通道: 保留新通道，isClose时关闭旧通道
    public void checkChannelRepeat(String protocolTitle, OnlineDevice device, Channel channel, boolean isClose) {
        // Returns early for an unknown device, for a device with no channel yet, or when the new
        // channel is the same object as the old one.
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
        // Runs Caffeine's pending maintenance now, so expired and evicted entries are released
        // without waiting for other cache activity.
        registered.cleanUp();
        unregistered.cleanUp();
        links.cleanUp();
    }
}
