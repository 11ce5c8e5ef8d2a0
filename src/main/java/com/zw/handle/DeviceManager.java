/*
 * Tracks which devices are online and which network channel carries them, using five Caffeine
 * caches. A device is stored under an online key "identification_deviceType" and is reachable
 * three ways: by that key, by its deviceId (deviceId to key), and by the channel's remote address
 * (address to a set of keys). channelActive screens new connections. addOnline and
 * refreshOnlineDevice register a device with RegisterManager and write all three mappings, while
 * the remove methods undo them and clear the monitor status. Forward-access entries expire on
 * inactivity and take their device offline, and instruction records are built here and sent to the
 * Kafka producer queue.
 */
package com.zw.handle;

import com.alibaba.fastjson.JSONObject;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.zw.common.component.AbstractManager;
import com.zw.common.component.CommonVariable;
import com.zw.common.config.SystemConfig;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.RedisBean;
import com.zw.common.domain.device.AbstractDevice;
import com.zw.common.domain.device.OnlineDevice;
import com.zw.common.domain.instruct.DeviceInstruct;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.queue.KafkaProducerQueue;
import com.zw.common.redis.RedisBeanQueue;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.JttProtocolTypeEnum;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.handle.web.WebClientManager;

import io.netty.channel.Channel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DeviceManager extends AbstractManager {

    private Logger log = LoggerFactory.getLogger(AbstractManager.class);

    /**
     * Maximum entry count, applied to each of the five caches separately.
     */
    @Value("${caffeine.size}")
    private Integer caffeineSize;

    /**
     * Minutes without access before an entry expires, shared by the status, online-device, channel
     * and deviceId caches.
     */
    @Value("${caffeine.monitorStatusTime}")
    private Integer monitorStatusTime;

    @Value("${caffeine.monitorAlarmTime}")
    private Integer monitorAlarmTime;

    /**
     * Minutes without a refresh before a forward-access entry expires and its device is taken
     * offline.
     */
    @Value("${caffeine.forwardOnLinTime}")
    private Integer forwardOnLinTime;

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private KafkaProducerQueue messageQueue;

    /**
     * 在线监控对象信息. <br>
     * Tip:用做判断通道是否有效，真正通道是否有效,需要从对象再判断.
     */
    private static LoadingCache<String, OnlineDevice> ONLINE_MONITOR_INFO_CACHE;

    /**
     * 通道对应的唯一在线标识. <br>
     * key: 通道唯一标识 value:ONLIN_KEY
     */
    private static LoadingCache<String, Set<String>> CHANNEL_ONLINE_KEY_CACHE;

    /**
     * 在线唯一标识缓存. <br>
     * key:deviceId value:ONLIN_KEY
     */
    private static LoadingCache<String, String> DEVICE_ONLINE_KEY_CACHE;

    /**
     * 监控对象状态MAP. <br>
     * key:monitorId-vehiclestatus value[vehicleStatus:'',['lastTime':''] >.
     */
    private LoadingCache<String, JSONObject> monitorStatusMap;

    /**
     * 在线唯一标识-> ONLIN_KEY.
     */
    public static String ONLINE_KEY = "%s_%s";

    /**
     * 转发接入客户机注册信息.
     */
    private static LoadingCache<String, String> FORWARD_ONLINE_CACHE;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private WebClientManager webClientManager;

    @Autowired
    private MsgUtil msgUtil;

    /**
     * Spring still creates the single bean instance reflectively through this private constructor.
     */
    private DeviceManager() {
    }

    @PostConstruct
    public void initSystemParam() {

        // The loader returns null, so Caffeine stores nothing and get returns null for an unknown
        // key. A missing status therefore reads as offline in getOnlineStatus.
        monitorStatusMap = Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterAccess(monitorStatusTime, TimeUnit.MINUTES)
                .recordStats().build(key -> createNullJson(key));

        // 转发接入超时未上传数据时, 缓存移除并下线
        FORWARD_ONLINE_CACHE = Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterAccess(forwardOnLinTime, TimeUnit.MINUTES)
                .recordStats().removalListener((key, value, cause) -> {
                    // Only fires for removals the listener does not filter out; see
                    // removeMonitorStatus for which causes lead to a device going offline.
                    removeMonitorStatus((String)key, (String)value, cause);
                }).build(key -> createForwardOnLinMap(key));

        // A null loader result means a lookup of an absent online key returns null and leaves the
        // cache unchanged.
        ONLINE_MONITOR_INFO_CACHE =
                Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterAccess(monitorStatusTime, TimeUnit.MINUTES).recordStats()
                        .build(key -> createAbstractDevice(key));

        // Absent addresses load null, so callers must handle a null or empty set.
        CHANNEL_ONLINE_KEY_CACHE =
                Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterAccess(monitorStatusTime, TimeUnit.MINUTES).recordStats()
                        .build(key -> createSetNullString(key));

        // Unlike the other loaders this one returns an empty string. Caffeine caches that value,
        // so calling get with an unknown deviceId leaves a blank entry behind. Callers test for a
        // blank value, or check containsKey first, as getDeviceById does.
        DEVICE_ONLINE_KEY_CACHE =
                Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterAccess(monitorStatusTime, TimeUnit.MINUTES).recordStats()
                        .build(key -> createNullString(key));

    }

    private JSONObject createNullJson(String key) {

        return null;
    }

    private String createForwardOnLinMap(String key) {

        return null;
    }

    private String createNullString(String key) {

        return "";
    }

    private Set<String> createSetNullString(String key) {

        return null;
    }

    private OnlineDevice createAbstractDevice(String key) {

        return null;
    }

    /**
     * Returns false and closes the channel when its IP is blacklisted or when
     * CommonVariable.ALLOW_RECEIVE_LEVEL is 2. Otherwise it hands the channel to
     * RegisterManager.accessChannel and returns true.
     */
    public boolean channelActive(String protocolTitle, Channel channel) {
        // 是否IP黑名单
        if (registerManager.checkLinkIp(channel)) {
            // 关闭连接通道
            log.error("IP黑名单:{},自动屏蔽，关闭连接通道", channel.remoteAddress().toString());
            channel.close();
            return false;
        }

        // 是否可以接收数据
        if (CommonVariable.ALLOW_RECEIVE_LEVEL == 2) {
            log.debug("{}-服务器-系统禁止数据接入{}", protocolTitle, channel.remoteAddress().toString());
            channel.close();
            return false;
        }
        registerManager.accessChannel(channel, protocolTitle);
        return true;
    }

    /**
     * 根据key查看监控对象状态.
     * 
     * @param key 状态缓存key
     * @return
     */
    public JSONObject getMonitorStatus(String key) {
        // Calling get never creates an entry, because the loader returns null.
        return monitorStatusMap.get(key);
    }

    /**
     * 获取监控对象在线状态,true-离线，false-在线.
     * 
     * @param monitorId
     * @return
     */
    public boolean getOnlineStatus(String monitorId) {

        // Status keys take the form "<monitorId>-vehiclestatus", for example "m1-vehiclestatus",
        // which is the same key removeDeviceStatus clears.
        String statusKey = String.format("%s-vehiclestatus", monitorId);

        return Objects.isNull(monitorStatusMap.get(statusKey));
    }

    /**
     * Put monitor status map.
     *
     * @param key the key
     * @param vehicleStatus the vehicle status
     */
    public void putMonitorStatusMap(String key, Integer vehicleStatus) {

        // The stored JSON holds the status code and the current timestamp. Overwriting the entry
        // resets its access-based expiry.
        JSONObject json = new JSONObject();
        json.put("vehicleStatus", vehicleStatus);
        json.put("lastTime", DateTimeUtil.getNowTimestamp());

        monitorStatusMap.put(key, json);
    }

    public void removeAllMonitorStatusMap() {
        monitorStatusMap.invalidateAll();
    }

    /**
     * 转换设备，更新覆盖原有信息.
     * 
     * @param identification
     * @param monitorInfo
     */
    public void updateDevice(String identification, MonitorInfo monitorInfo) {
        // 获取在线设备
        String onlinekey = String.format(ONLINE_KEY, identification, monitorInfo.getDeviceType());
        if (!existOnlineDevie(onlinekey)) {
            return;
        }
        OnlineDevice device = getOnlineDeviecByIdentAndType(identification, monitorInfo.getDeviceType());
        device.setDeviceType(monitorInfo.getDeviceType());
        device.setMonitorType(monitorInfo.getMonitorType());
        device.setMonitorId(monitorInfo.getMonitorId());
        device.setPlateColor(monitorInfo.getPlateColor());
        device.setMonitorName(monitorInfo.getMonitorName());
        device.setSimcardNumber(monitorInfo.getSimcardNumber());
        device.setDeviceNumber(monitorInfo.getDeviceNumber());
        // When the deviceId changes, the old deviceId is unmapped first, so it does not keep
        // pointing at this online key.
        if (Objects.nonNull(device.getDeviceId()) && !Objects.equals(device.getDeviceId(), monitorInfo.getDeviceId())) {
            DEVICE_ONLINE_KEY_CACHE.invalidate(device.getDeviceId());
        }
        device.setDeviceId(monitorInfo.getDeviceId());

        // The same device object is written back, and the new deviceId is mapped to the online
        // key.
        ONLINE_MONITOR_INFO_CACHE.put(onlinekey, device);
        DEVICE_ONLINE_KEY_CACHE.put(device.getDeviceId(), onlinekey);
    }

    public AbstractDevice getDeviceById(String deviceId) {
        // The containsKey check stops the empty-string loader from caching a blank entry for
        // unknown ids.
        if (!DEVICE_ONLINE_KEY_CACHE.asMap().containsKey(deviceId)) {
            return null;
        }

        return getOnlineDeviecByOnlieKey(DEVICE_ONLINE_KEY_CACHE.get(deviceId));
    }

    public void removeDeviceData(String key) {

        this.monitorStatusMap.invalidate(key);
    }

    /**
     * 增加在线缓存.
     * 
     * @param device
     * @return
     */
    public boolean addOnline(OnlineDevice device) {

        // Passing true turns on the check that rejects a channel already bound to a different
        // identification.
        return putMonitorOnLineCache(device, Boolean.TRUE);

    }

    /**
     * 存入监控对象成功返回true,否则false.
     *
     * @param device the device
     * @return the boolean
     */
    private boolean putMonitorOnLineCache(OnlineDevice device, boolean multiTerminal) {
        // Looks up the existing entry using the raw identification, while authMonitorOnLinMap
        // stores it under the converted one.
        String identification = device.getIdentification();
        AbstractDevice tempDevice = getOnlineDeviecByIdentAndType(identification, device.getDeviceType());

        if (Objects.nonNull(tempDevice)) {
            // 通道不存在，添加不成功
            if (Objects.isNull(tempDevice.getChannel()) || Objects.isNull(device.getChannel())) {
                return Boolean.FALSE;
            }

            // 更新通道，旧通道下线
            String oldRemoteAddress = tempDevice.getChannel().remoteAddress().toString();
            String newRemoteAddress = device.getChannel().remoteAddress().toString();

            // When the same device reconnects from a new address, the old address loses its key
            // set and the old channel is closed. The device is then bound to the new channel. A
            // reconnect from the same address keeps the channel.
            if (!Objects.equals(oldRemoteAddress, newRemoteAddress)) {
                // 去掉通道与唯一标识关联信息，关闭通道
                this.invalChannelOnline(oldRemoteAddress);
                tempDevice.getChannel().close();
                log.info("[{}] 存在旧连接链路，关闭旧链路:Old Address:{}", identification, oldRemoteAddress);
            }

            return authMonitorOnLinMap(device, identification, multiTerminal);

        }

        // 通道或唯一标识不存在,添加不成功
        if (Objects.isNull(device) || Objects.isNull(device.getChannel()) || StringUtils.isBlank(identification)) {
            return Boolean.FALSE;
        }

        return authMonitorOnLinMap(device, identification, multiTerminal);
    }

    /**
     * 存入监控对象成功返回true,否则false.
     *
     * @param device the device
     * @return the boolean
     */
    public boolean refreshOnlineDevice(OnlineDevice device) {
        // Passing false skips the check that the channel belongs to the same identification, so a
        // refresh can rebind any channel.
        return putMonitorOnLineCache(device, Boolean.FALSE);
    }

    /**
     * Auth monitor onLin map.
     *
     * @param identification the identification
     * @param device the device
     * @param multiTerminal
     */
    public boolean authMonitorOnLinMap(OnlineDevice device, String identification, boolean multiTerminal) {
        // False comes only from the channel-identification mismatch or a missing registration. An
        // exception in the binding is logged and true is still returned.
        try {
            // 终端多次登录,校验通道对应的identification 与当前 identification
            // 是否一样，否则舍弃.
            if (multiTerminal) {
                // getDeviceByChannel looks only at the first key in the channel's set.
                AbstractDevice tempDevice = getDeviceByChannel(device.getChannel());
                if (Objects.nonNull(tempDevice) && !Objects.equals(tempDevice.getIdentification(), identification)) {
                    return Boolean.FALSE;
                }
            }

            String deviceType = device.getDeviceType();
            // 判断是否绑定或是已注册
            MonitorInfo monitorInfo = registerManager.getRegisteredMonitor(device);
            if (Objects.isNull(monitorInfo)) {
                // 未在缓存里取到
                return Boolean.FALSE;
            }
            device.setMonitorType(monitorInfo.getMonitorType());
            device.setMonitorId(monitorInfo.getMonitorId());
            device.setMonitorName(monitorInfo.getMonitorName());
            device.setIdentification(identification);
            device.setDeviceId(monitorInfo.getDeviceId());
            device.setDeviceNumber(monitorInfo.getDeviceNumber());
            String nowRemoteAddress = device.getChannel().remoteAddress().toString();
            // The existing set for this address is reused so that several devices sharing one
            // connection accumulate under it; a null set is replaced by a new HashSet.
            Set<String> identificationSet = CHANNEL_ONLINE_KEY_CACHE.get(nowRemoteAddress);

            if (CollectionUtils.isEmpty(identificationSet)) {
                identificationSet = new HashSet<>();
            }
            // The online key uses the converted identification, for example "913800000000" with
            // HEI_BEI_2013 becomes the key "13800000000_<type>".
            String ident = getMobileByYuTong(deviceType, identification);
            String onlinekey = String.format(ONLINE_KEY, ident, deviceType);

            // All three mappings are written: deviceId to key, key to device, and address to the
            // set of keys.
            DEVICE_ONLINE_KEY_CACHE.put(device.getDeviceId(), onlinekey);

            ONLINE_MONITOR_INFO_CACHE.put(onlinekey, device);

            identificationSet.add(onlinekey);

            CHANNEL_ONLINE_KEY_CACHE.put(nowRemoteAddress, identificationSet);

        } catch (Exception e) {
            log.error("绑定通道与监控对象-错误信息:{}", e.getMessage(), e);
        }
        return true;
    }

    /**
     * 校验唯一标识是否无需转换(非950终端返回true).
     * 
     * @param identification
     * @param deviceType
     * @return
     */
    public boolean checkMonitorYuTong(String identification, String deviceType) {
        // Equal means getMobileByYuTong left the identification unchanged.
        String tempIdentification = this.getMobileByYuTong(deviceType, identification);
        return Objects.equals(identification, tempIdentification);
    }

    /**
     * 监听端口卡号转换.
     *
     * @param mobile 监听卡号
     * @return 真正卡号
     *
     */
    public String getMobileByYuTong(String deviceType, String mobile) {
        // 是否允许使用950等接入监听端口
        if (isYuTongEnable() && mobile.length() == 12 && mobile.startsWith("9")
                && Objects.equals(deviceType, JttProtocolTypeEnum.HEI_BEI_2013.getType())) {
            return mobile.substring(1);
        }
        return mobile;
    }

    /**
     * 是否支持960,950转发.
     * 
     * @return
     */
    public boolean isYuTongEnable() {
        return this.systemConfig.isYuTongEnable();
    }

    /**
     * 通道是否已存在在线关联信息,存在返回true,否则false.
     *
     * @param channel the channel
     * @return true, if successful
     */
    public boolean checkChanel(Channel channel) {
        // Tests the raw map, so it does not trigger the loader or reset any expiry.
        return CHANNEL_ONLINE_KEY_CACHE.asMap().containsKey(channel.remoteAddress().toString());
    }

    /**
     * 获取通道下在线设备对象. 只取通道下第一个在线设备
     *
     * @param channel 通道对象
     * @return OnLineDevice对象/null
     */
    public OnlineDevice getDeviceByChannel(Channel channel) {
        // A channel without a remote address cannot be mapped and gives null.
        if (Objects.isNull(channel) || Objects.isNull(channel.remoteAddress())) {
            return null;
        }
        String address = channel.remoteAddress().toString();
        Set<String> identifications = CHANNEL_ONLINE_KEY_CACHE.get(address);

        if (CollectionUtils.isEmpty(identifications)) {
            return null;
        }
        // Only the first key yielded by the set is examined, and HashSet order is not defined. If
        // that key has no online device, null is returned without trying the other keys.
        for (String onlineKey : identifications) {
            if (!existOnlineDevie(onlineKey)) {
                log.debug("设备唯一标识[{}]未找到监控对象{}在线信息", address, onlineKey);
                return null;
            }

            return getOnlineDeviecByOnlieKey(onlineKey);
        }
        return null;
    }

    /**
     * * 获取在线设备数.
     * 
     * @return
     */
    public JSONObject getDeviceCountByDeviceKey() {
        JSONObject hostObject = new JSONObject();
        String key = "";
        AbstractDevice abstractDevice = null;
        // Counts the online devices per "deviceType_monitorType" pair, so two devices of type 5
        // with monitor type 1 give "5_1" = 2.
        for (Map.Entry<String, OnlineDevice> entry : ONLINE_MONITOR_INFO_CACHE.asMap().entrySet()) {
            abstractDevice = entry.getValue();
            key = abstractDevice.getDeviceType() + "_" + abstractDevice.getMonitorType();
            if (hostObject.containsKey(key)) {
                hostObject.put(key, hostObject.getInteger(key) + 1);
            } else {
                hostObject.put(key, 1);
            }
        }

        Set<String> setKeys = hostObject.keySet();
        // Nine slots per monitor type. Device types 0, 1, 2, 3, 5, 6, 8, 9 and 10 fill indexes 0
        // to 8 in that order. Monitor type 0 goes to vInts, 1 to pInts and 2 to tInts.
        Integer[] vInts = new Integer[9];
        Integer[] pInts = new Integer[9];
        Integer[] tInts = new Integer[9];

        // Pairs not listed are ignored, and slots with no devices stay null rather than 0. For
        // example, "5_1" = 2 sets pInts[4] to 2.
        for (String k : setKeys) {
            switch (k) {
                case "0_0":
                    vInts[0] = hostObject.getInteger(k);
                    break;
                case "0_1":
                    pInts[0] = hostObject.getInteger(k);
                    break;
                case "0_2":
                    tInts[0] = hostObject.getInteger(k);
                    break;
                case "1_0":
                    vInts[1] = hostObject.getInteger(k);
                    break;
                case "1_1":
                    pInts[1] = hostObject.getInteger(k);
                    break;
                case "1_2":
                    tInts[1] = hostObject.getInteger(k);
                    break;
                case "2_0":
                    vInts[2] = hostObject.getInteger(k);
                    break;
                case "2_1":
                    pInts[2] = hostObject.getInteger(k);
                    break;
                case "2_2":
                    tInts[2] = hostObject.getInteger(k);
                    break;
                case "3_0":
                    vInts[3] = hostObject.getInteger(k);
                    break;
                case "3_1":
                    pInts[3] = hostObject.getInteger(k);
                    break;
                case "3_2":
                    tInts[3] = hostObject.getInteger(k);
                    break;
                case "5_0":
                    vInts[4] = hostObject.getInteger(k);
                    break;
                case "5_1":
                    pInts[4] = hostObject.getInteger(k);
                    break;
                case "5_2":
                    tInts[4] = hostObject.getInteger(k);
                    break;
                case "6_0":
                    vInts[5] = hostObject.getInteger(k);
                    break;
                case "6_1":
                    pInts[5] = hostObject.getInteger(k);
                    break;
                case "6_2":
                    tInts[5] = hostObject.getInteger(k);
                    break;
                case "8_0":
                    vInts[6] = hostObject.getInteger(k);
                    break;
                case "8_1":
                    pInts[6] = hostObject.getInteger(k);
                    break;
                case "8_2":
                    tInts[6] = hostObject.getInteger(k);
                    break;
                case "9_0":
                    vInts[7] = hostObject.getInteger(k);
                    break;
                case "9_1":
                    pInts[7] = hostObject.getInteger(k);
                    break;
                case "9_2":
                    tInts[7] = hostObject.getInteger(k);
                    break;
                case "10_0":
                    vInts[8] = hostObject.getInteger(k);
                    break;
                case "10_1":
                    pInts[8] = hostObject.getInteger(k);
                    break;
                case "10_2":
                    tInts[8] = hostObject.getInteger(k);
                    break;
                default:
                    break;
            }
        }
        JSONObject result = new JSONObject();
        result.put("vInts", vInts);
        result.put("pInts", pInts);
        result.put("tInts", tInts);
        // runCount is the number of monitor status entries currently held, not the number of
        // online devices.
        result.put("runCount", monitorStatusMap.asMap().size());
        return result;
    }

    /**
     * * 根据通道删除相关信息.
     *
     * @param protocolType the protocol type
     * @param channel the channel
     */
    public void removeByChannel(String protocolType, Channel channel) {
        String address = "空链接通道";
        String onlineMsg = "空链接通道";
        // The finally block runs on every exit, including the early returns, so the disconnect is
        // logged and the channel closed even when no device was bound.
        try {
            if (Objects.isNull(channel) || Objects.isNull(channel.remoteAddress())) {
                return;
            }
            address = channel.remoteAddress().toString();
            Set<String> addressChannels = CHANNEL_ONLINE_KEY_CACHE.get(address);

            if (CollectionUtils.isEmpty(addressChannels)) {
                onlineMsg = "链接通道无有效上线监控对象";
                return;
            }

            // Each key bound to this address is taken offline. The set itself is left unchanged
            // until the finally block drops the address mapping.
            addressChannels.stream().forEach(onlieKey -> this.invalidateOnlineDeviecByOnlneKey(onlieKey));
            onlineMsg = StringUtils.join(addressChannels, ",");
        } catch (Exception ex) {
            log.error("根据通道[{}]删除在线设备异常:{}", address, ex.getMessage(), ex);
        } finally {
            log.warn("{}:链接channel:{}断开，onlines:{}", protocolType, address, onlineMsg);
            if (Objects.nonNull(channel)) {
                channel.close();
            }
            // The address mapping is dropped, and RegisterManager forgets the channel, after the
            // devices have been removed.
            if (StringUtils.isNotBlank(address)) {
                invalChannelOnline(address);
                registerManager.invalidateChannel(address);
            }
        }
    }

    /**
     * 根据通道地址，使通道在线管理与监控对象关系删除，但该监控对象对应在线缓存信息不删除.
     * 
     * @param remoteAddress
     * @return
     */
    public boolean invalChannelOnline(String remoteAddress) {
        // Only the address to key-set mapping is removed; the online devices and the deviceId
        // mappings stay.
        CHANNEL_ONLINE_KEY_CACHE.invalidate(remoteAddress);
        return Boolean.TRUE;
    }

    public OnlineDevice getOnlineDeviecByIdentAndType(String identification, String deviceType) {
        // Uses the identification exactly as given, without the YuTong conversion.
        return getOnlineDeviecByOnlieKey(String.format(ONLINE_KEY, identification, deviceType));
    }

    public boolean existOnlineDevie(String identification, String deviceType) {

        return Objects.nonNull(getOnlineDeviecByIdentAndType(identification, deviceType));
    }

    public boolean existOnlineDevie(String onlieKey) {
        return Objects.nonNull(getOnlineDeviecByOnlieKey(onlieKey));
    }

    /**
     * 根据在线key获取在线设备.
     *
     * @param onlieKey
     * @return 不存在返回null
     */
    public OnlineDevice getOnlineDeviecByOnlieKey(String onlieKey) {
        // Returns null when the key is absent, because the loader yields null.
        OnlineDevice device = ONLINE_MONITOR_INFO_CACHE.get(onlieKey);

        if (Objects.nonNull(device)) {
            // The results are discarded. These reads only reset the access-based expiry of the
            // deviceId and channel entries linked to this device, so they stay alive as long as
            // the device is read.
            DEVICE_ONLINE_KEY_CACHE.get(device.getDeviceId());
            CHANNEL_ONLINE_KEY_CACHE.get(device.getChannel().remoteAddress().toString());
        }
        return device;

    }

    public void invalidateOnlineDeviecByIdentAndType(String identification, String deviceType) {
        // Converts the identification the same way authMonitorOnLinMap did when storing, so the
        // same key is removed.
        invalidateOnlineDeviecByOnlneKey(String.format(ONLINE_KEY, getMobileByYuTong(deviceType, identification), deviceType));

    }

    public void invalidateOnlineDeviecByOnlneKey(String onlneKey) {
        AbstractDevice device = getOnlineDeviecByOnlieKey(onlneKey);
        // Devices whose isCheckYuTong is true keep their OBD info, deviceId mapping and status;
        // only the online entry is dropped for them.
        if (Objects.nonNull(device) && !device.isCheckYuTong()) {
            registerManager.removeMonitorObdInfoCache(device.getIdentification());
            // 在线标识删除
            DEVICE_ONLINE_KEY_CACHE.invalidate(device.getDeviceId());

            // 监控对象状态删除
            this.removeDeviceStatus(device);

        }

        // The online entry is removed in every case, even when no device was found. Any channel
        // set still listing this key is left as it is.
        ONLINE_MONITOR_INFO_CACHE.invalidate(onlneKey);

    }

    /**
     * * 删除在线监控信息缓存.
     *
     * @param identification the identification
     * @param deviceType the device type
     */
    public void removeCache(String identification, String deviceType) {
        try {
            this.invalidateOnlineDeviecByIdentAndType(identification, deviceType);
        } catch (Exception ex) {
            log.error("根据唯一标识[{}]删除在线设备异常:{}", identification, ex.getMessage(), ex);
        }

    }

    public void removeCache(OnlineDevice device) {
        try {
            this.invalidateOnlineDeviecByIdentAndType(device.getIdentification(), device.getDeviceType());
        } catch (Exception ex) {
            log.error("根据唯一标识[{}]删除在线设备异常:{}", device.getIdentification(), ex.getMessage(), ex);
        }

    }

    public void removeByDeviceId(String deviceId, boolean isCloseChannel) {
        try {
            // An unknown deviceId loads a blank value, so the blank check covers both cases.
            String onlinekey = DEVICE_ONLINE_KEY_CACHE.get(deviceId);
            if (StringUtils.isBlank(onlinekey)) {
                return;
            }

            // 删除在线信息前先取出设备，以便关闭其通道
            AbstractDevice abstractDevice = getOnlineDeviecByOnlieKey(onlinekey);
            this.invalidateOnlineDeviecByOnlneKey(onlinekey);
            if (Objects.isNull(abstractDevice)) {
                return;
            }

            // The channel is closed, and its address unmapped, only when the caller asks for it.
            if (isCloseChannel && Objects.nonNull(abstractDevice.getChannel())) {
                // 关闭
                invalChannelOnline(abstractDevice.getChannel().remoteAddress().toString());
                abstractDevice.getChannel().close();
            }
        } catch (Exception ex) {
            log.error("根据终端UUID[{}]删除在线设备异常:{}", deviceId, ex.getMessage(), ex);
        }

    }

    /**
     * * 根据唯一标识,监控对象Id，删除对应的监控对象数据.
     *
     * @param abstractDevice
     */
    private void removeDeviceStatus(AbstractDevice abstractDevice) {
        // Nothing happens without a monitorId, because the status key is built from it.
        if (Objects.isNull(abstractDevice) || StringUtils.isBlank(abstractDevice.getMonitorId())) {
            return;
        }

        String statusKey = String.format("%s-vehiclestatus", abstractDevice.getMonitorId());
        if (abstractDevice.isCheckYuTong()) {
            return;
        }
        this.monitorStatusMap.invalidate(statusKey);
        // Clears the in-memory status, queues a Redis write of status 0 under the same key, and
        // notifies the web client if status notices are enabled and the monitor is still
        // registered.
        RedisBeanQueue.putRedisBean(new RedisBean(statusKey, 0));
        MonitorInfo monitorInfo = this.registerManager.getRegisteredMonitor(abstractDevice.getIdentification(), abstractDevice.getDeviceType());
        // 发送消息
        if (this.systemConfig.isNoticStatusEnable() && monitorInfo != null) {
            this.webClientManager.sendStatusMsgToWeb(
                    this.msgUtil.getMsg(3337, monitorInfo), abstractDevice.getDeviceId());
        }

    }

    /**
     * 删除监控对象缓存数据.
     *
     * @param key
     * @param value
     * @param cause
     */
    private void removeMonitorStatus(String key, String value, RemovalCause cause) {
        // Explicit invalidations and replacements by refreshForwardOnLinStatus are ignored. Only
        // expiry, size eviction or collection take the device offline, using the cache key as its
        // online key.
        if (cause == RemovalCause.EXPLICIT) {
            return;
        }
        if (cause == RemovalCause.REPLACED) {
            return;
        }

        // 在线标识,删除关系
        this.invalidateOnlineDeviecByOnlneKey(key);
        log.info("第三方接入:{}|{} 超过({})分钟未上传数据，自动下线({})", key, value, forwardOnLinTime, cause.name());

    }

    @Override
    public void cacheUselessClear() {
    }

    /**
     * 存指令到kafka.
     * 
     * @param msgId
     * @param deviceType
     * @param isUp
     * @param device
     * @param original
     */
    public void saveInstruct(int msgId, int deviceType, int isUp, AbstractDevice device, String original)

    {
        try {
            // Builds a minimal header with sequence number 0; any failure silently drops the
            // record.
            T808MsgHead t808MsgHead = new T808MsgHead();
            t808MsgHead.setMsgID(msgId);
            t808MsgHead.setMsgSN(0);
            t808MsgHead.setDeviceType(String.valueOf(deviceType));
            saveInstruct(t808MsgHead, device, original, isUp);
        } catch (Exception e) {
            return;
        }
    }

    public void saveEncodeInstruct(T808MsgHead head, AbstractDevice device, String original) {
        // isUp 1 marks an encoded instruction, and saveDecodeInstruct uses 0.
        this.saveInstruct(head, device, original, 1);
    }

    public void saveDecodeInstruct(T808MsgHead head, AbstractDevice device, String original) {

        this.saveInstruct(head, device, original, 0);
    }

    public void saveInstruct(T808MsgHead head, AbstractDevice device, String original, int isUp)

    {
        try {
            DeviceInstruct instruct = new DeviceInstruct();
            instruct.setMsgId(head.getMsgID());
            // The header's number and protocol are defaults that a known device overrides. A
            // device with a blank type sends protocol 0, and a non-numeric type throws, which
            // skips the send.
            instruct.setOnlineNum(head.getMobile());
            instruct.setMsgSn(head.getMsgSN());
            if (StringUtils.isNotBlank(head.getDeviceType())) {
                instruct.setProtocol(Integer.valueOf(head.getDeviceType()));
            }
            if (Objects.nonNull(device)) {
                instruct.setMonitorId(device.getMonitorId());
                instruct.setMonitorName(device.getMonitorName());
                instruct.setOnlineNum(device.getIdentification());
                instruct.setProtocol(StringUtils.isNotBlank(device.getDeviceType()) ? Integer.valueOf(device.getDeviceType()) : 0);
            }
            instruct.setIsUp(isUp);
            instruct.setInstruct(original);
            messageQueue.sendToInstruct(instruct);
        } catch (Exception e) {
            return;
        }
    }

    public void saveInstruct(int msgId, int isUp, String onlineNum, String deviceType, Channel channel, String original) {
        try {
            // Looks up the device by number and type first, then falls back to the first device
            // bound to the channel; the record is sent even when both lookups fail.
            AbstractDevice device = getOnlineDeviecByIdentAndType(onlineNum, deviceType);
            if (Objects.isNull(device)) {
                device = getDeviceByChannel(channel);
            }
            T808MsgHead head = new T808MsgHead();
            head.setMsgSN(0);
            head.setMsgID(msgId);
            head.setMobile(onlineNum);
            head.setDeviceType(deviceType);

            saveInstruct(head, device, original, isUp);
        } catch (Exception e) {
            return;
        }
    }

    public Map<String, Integer> getOnlineCount() {
        Map<String, Integer> count = new HashMap<>();
        // onlineCount is the online-device cache size and recvCount is the forward-access cache
        // size.
        count.put("onlineCount", ONLINE_MONITOR_INFO_CACHE.asMap().size());
        count.put("recvCount", FORWARD_ONLINE_CACHE.asMap().size());
        return count;
    }

    public void refreshForwardOnLinStatus(String onlineNum, String deviceType) {
        // Stores the current time under the online key, which resets its inactivity expiry. The
        // overwrite reports REPLACED, so it does not take the device offline.
        FORWARD_ONLINE_CACHE.put(String.format(ONLINE_KEY, onlineNum, deviceType), SystemTimeClock.getNowTime());

    }

    public void clearupForwardOnLinMap() {
        // Caffeine handles expiry lazily, and cleanUp forces pending expirations to happen now,
        // which fires the removal listener that takes stale forward devices offline.
        FORWARD_ONLINE_CACHE.cleanUp();

    }

}
