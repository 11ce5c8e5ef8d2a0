/*
 * Caches per-monitor status in Redis and DeviceManager, and keeps a Caffeine cache of pending
 * downlink messages keyed by type and mobile number. Location reports go through
 * parseVehicleStatusInfo, which reduces the status and alarm words to one code; heartbeats reach
 * the same updateVehicleStatus through updateHeartNoLocate. updateVehicleStatus writes through
 * updateMonitorStatus and broadcasts to web clients when the code is new or changed. The
 * pending-message cache is loaded from the Redis hash at index 5, written through by
 * addStandbyMessage and removeStandByMsgId, and only usable after initParam has run.
 */
package com.zw.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.common.component.Converter;
import com.zw.common.config.SystemConfig;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.MonitorStateInfo;
import com.zw.common.domain.RedisBean;
import com.zw.common.domain.message.LocationStromInfo;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.redis.RedisBeanQueue;
import com.zw.common.redis.RedisHelper;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.common.utils.DateTimeUtil;
import com.zw.handle.DeviceManager;
import com.zw.handle.web.WebClientManager;
import com.zw.pcommon.ClientVehicleInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * ui相关的工具类
 * 为ui缓存相关的信息到redis
 * </p>
 */
@Component
public class RedisCacheUtil {

    // 日志实例
    private static final Logger logger = LoggerFactory.getLogger(RedisCacheUtil.class);

    @Autowired
    private DeviceManager deviceManager;

    @Autowired
    private WebClientManager webClientManager;

    @Autowired
    private RedisHelper redisHelper;

    @Autowired
    private SystemConfig systemConfig;

    /**
     * Marks a pending-message map as known to be empty. The loader adds it when Redis has nothing,
     * so an empty result is cached instead of being reloaded, and readers treat its presence as
     * meaning no messages.
     */
    public final static String NO_WAIT_SEND_MESSAGE = "NO_WAIT_SEND_MESSAGE";
    public final static String STANDBY_TYPE_F3 = "f3";
    public final static String STANDBY_TYPE_ASO = "aso";
    /**
     * Static and null until initParam runs, so the standby methods must not be called before this
     * bean is constructed.
     */
    private static LoadingCache<String, Map<String, String>> STANDBY_MESSAGE_CACHE = null;

    @PostConstruct
    public void initParam() {
        // Holds at most 2000 keys, each dropped 30 minutes after its last put or load; on a miss
        // it calls createNullT08Message, which never returns an empty map.
        STANDBY_MESSAGE_CACHE = Caffeine
                .newBuilder()
                .maximumSize(2000)
                .expireAfterWrite(30, TimeUnit.MINUTES)
                .recordStats()
                .build(key -> createNullT08Message(key));
    }

    /**
     * 解析车辆状态状态信息
     *
     * @param message 上报的报文信息
     */
    public void parseVehicleStatusInfo(Message message) {
        // Any failure, including data or a body of an unexpected type, is logged below and leaves
        // the stored status untouched.
        try {
            T808Message t808Message = (T808Message) message.getData();
            LocationStromInfo gpsInfo = (LocationStromInfo) t808Message.getMsgBody();
            Long vehicleStatusInfo = gpsInfo.getStatus();
            Long vehicleAlarmInfo = gpsInfo.getAlarm();
            Double gpsspeed = gpsInfo.getGpsSpeed();
            /**车辆报警状态位信息*/
            String alarmState = "";
            // alarmState stays empty when the alarm word is 0, so it cannot equal "1" in the
            // branches below.
            if (vehicleAlarmInfo != 0) {
                alarmState = getStatusBinary(vehicleAlarmInfo);
            }
            Integer vehicleStatus = 2;
            String positionState = getStatusBinary(vehicleStatusInfo);
            // 报警
            boolean isAlarm = Objects.nonNull(gpsInfo.getAllPushAlarmSet()) && !gpsInfo.getAllPushAlarmSet().isEmpty();
            // The branches are tried in order and the first match wins. Example: status 2 (bit 1
            // set), alarm 0 and speed 0.5 give 4; the same with speed 60 gives 10; status 0 with
            // alarm 0 gives 2; alarm 2 gives 9 whatever the speed. A reissued report then
            // overrides every branch with 11.
            if ("0".equals(positionState) && vehicleAlarmInfo < 1) {
                vehicleStatus = 2; // 未定位到
            } else if ("1".equals(alarmState)) {
                vehicleStatus = 9; // 未接报警
            } else if (isAlarm || vehicleAlarmInfo > 0 && !"1".equals(alarmState)) {
                vehicleStatus = 5; // 报警中
            } else if (vehicleAlarmInfo == 0 && gpsspeed < 1) {
                vehicleStatus = 4; // 静止
            } else if (vehicleAlarmInfo == 0) {
                vehicleStatus = 10; // 运动
            }
            // 补传定位数据
            if (Objects.equals(gpsInfo.getReissue(), 1)) {
                vehicleStatus = 11; // 补传定位
            }
            gpsInfo.setVehicleStatus(vehicleStatus);
            t808Message.setMsgBody(gpsInfo);
            message.setData(t808Message);
            // Only id, name and type are copied, so the broadcast carries whatever a new
            // MonitorInfo holds for the device number and device id.
            MonitorInfo monitorInfo = new MonitorInfo();
            monitorInfo.setMonitorId(message.getDesc().getMonitorId());
            monitorInfo.setMonitorName(message.getDesc().getMonitorName());
            monitorInfo.setMonitorType(message.getDesc().getMonitorType());
            updateVehicleStatus(vehicleStatus, monitorInfo, gpsspeed, gpsInfo.getProtocolType());
        } catch (Exception ex) {
            logger.error("缓存Redis监控对象最后位置、状态异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 转换状态值
     *
     * @param vehicleStatusInfo 上报的状态值
     * @return 状态值
     */
    private String getStatusBinary(Long vehicleStatusInfo) {
        // Returns bit 1 of the value as "0" or "1". Single-digit strings are padded first so the
        // substring has two characters to index: 1 becomes "0001" and yields "0", while 6 is "110"
        // and yields "1".
        String binary = Long.toBinaryString(vehicleStatusInfo);
        if ("1".equals(binary)) {
            binary = "0001";
        } else if ("0".equals(binary)) {
            binary = "0000";
        }
        return binary.substring(binary.length() - 2, binary.length() - 1);
    }

    /**
     * 心跳未定位时更新车辆状态
     *
     * @param monitorInfo 监控对象实体
     */
    public void updateHeartNoLocate(MonitorInfo monitorInfo, String protocolType) {
        // Heartbeats reuse code 11 with speed 0; the int overload below only converts the protocol
        // type to a string.
        double gpsSpeed = 0;
        updateVehicleStatus(11, monitorInfo, gpsSpeed, protocolType);
    }

    /**
     * 心跳未定位时更新车辆状态
     *
     * @param monitorInfo 监控对象实体
     */
    public void updateHeartNoLocate(MonitorInfo monitorInfo, int protocolType) {
        double gpsSpeed = 0;
        updateVehicleStatus(11, monitorInfo, gpsSpeed, String.valueOf(protocolType));
    }

    /**
     * 修改车辆状态
     *
     * @param vehicleStatus 状态
     * @param monitor 监控对象实体
     * @param gpsSpeed GPS速度
     */
    public void updateVehicleStatus(int vehicleStatus, MonitorInfo monitor, double gpsSpeed, String protocolType) {
        // Without a monitor id there is no key to build, so nothing is stored or sent.
        if (Objects.isNull(monitor) || Objects.isNull(monitor.getMonitorId())) {
            return;
        }
        //修改在线状态
        List<ClientVehicleInfo> clientVehicleList = new ArrayList<>();
        // The key is the monitor id followed by -vehiclestatus, which is the pattern
        // monitorOnlineStatusClear deletes.
        String statusKey = String.format("%s-vehiclestatus", monitor.getMonitorId());
        JSONObject json = deviceManager.getMonitorStatus(statusKey);
        ClientVehicleInfo clientVehicleInfo = getClientVehicleInfo(monitor, vehicleStatus, gpsSpeed, protocolType);
        clientVehicleList.add(clientVehicleInfo);
        if (Objects.nonNull(json)) {//状态不为空
            int oldStatus = json.getIntValue("vehicleStatus");
            // A changed code is stored and broadcast at once with message id 30583, and the method
            // returns before the age check.
            if (!Objects.equals(oldStatus, vehicleStatus)) {//如果已缓存的状态和最新状态不一致，修改redis和内存里面的状态
                updateMonitorStatus(statusKey, clientVehicleInfo);
                webSocketMessageEncapsulation(clientVehicleList, 30583, monitor);
                return;
            }
            // When the code is unchanged, Redis is only rewritten once the cached lastTime is more
            // than 600000 ms old, which keeps the two-hour key alive. fastjson returns 0 for a
            // missing lastTime, so such an entry is rewritten at once.
            Long lastTime = DateTimeUtil.getNowTimestamp() - json.getLongValue("lastTime");
            if (lastTime > 600000) {//超过十分钟未更新redis就更新一次
                updateMonitorStatus(statusKey, clientVehicleInfo);
            }
        } else {
            // This is the first status seen for the monitor, so it is stored and broadcast with
            // message id 34952.
            updateMonitorStatus(statusKey, clientVehicleInfo);
            webSocketMessageEncapsulation(clientVehicleList, 34952, monitor);
        }
    }

    /**
     * 封装车辆实体对象
     *
     * @param monitor 监控对象实体
     * @param vehicleStatus 状态
     * @param gpsSpeed GPS速度
     * @return 车辆实体对象：clientVehicleInfo
     */
    private ClientVehicleInfo getClientVehicleInfo(MonitorInfo monitor, Integer vehicleStatus, Double gpsSpeed, String protocolType) {
        ClientVehicleInfo clientVehicleInfo = new ClientVehicleInfo();
        clientVehicleInfo.setVehicleId(monitor.getMonitorId()); //监控对象id
        clientVehicleInfo.setVehicleStatus(vehicleStatus); //当前状态
        clientVehicleInfo.setSpeed(String.valueOf(gpsSpeed)); //速度
        clientVehicleInfo.setBrand(monitor.getMonitorName()); //品牌
        clientVehicleInfo.setMonitorType(monitor.getMonitorType()); //监控对象类型
        // Both times are taken now, not from the report, so they record when this method ran.
        clientVehicleInfo.setLatestGpsDate(new Date()); //最近位置时间
        clientVehicleInfo.setLastMonitorTime(DateTimeUtil.getNowTimestamp()); //最新监控时间
        clientVehicleInfo.setDeviceType(protocolType); //设备类型
        return clientVehicleInfo;
    }

    /**
     * 更新车辆在线状态
     *
     * @param statusKey 状态key
     * @param clientVehicleInfo 监控对象
     */
    private void updateMonitorStatus(String statusKey, ClientVehicleInfo clientVehicleInfo) {
        // 更新最后的监控包时间
        clientVehicleInfo.setLastMonitorTime(DateTimeUtil.getNowTimestamp());
        //写入redis
        RedisBean redisBean = new RedisBean();
        // Type 0 with subarea 0 uses the index 0 that monitorOnlineStatusClear scans. The entry
        // expires after 7200 seconds unless it is rewritten.
        redisBean.setKey(statusKey);
        redisBean.setData(JSON.toJSONString(clientVehicleInfo));
        redisBean.setType(0);
        redisBean.setSeconds(7200); // 两小时过期
        redisBean.setSubarea(0);
        RedisBeanQueue.putRedisBean(redisBean);
        // DeviceManager also receives the new code, so its map holds the same value as the bean
        // sent to Redis.
        deviceManager.putMonitorStatusMap(statusKey, clientVehicleInfo.getVehicleStatus());
    }

    /**
     * websocket推送信息
     *
     * @param data 推送数据
     * @param messageType 消息类型
     * @param monitorInfo 监控对象实体
     */
    public void webSocketMessageEncapsulation(Object data, int messageType, MonitorInfo monitorInfo) {
        // The broadcast is skipped when status notices are disabled; the writes already done by
        // the caller still stand.
        if (!systemConfig.isNoticStatusEnable()) {
            return ;
        }
        MonitorStateInfo monitorStateInfo = new MonitorStateInfo();
        MsgDesc desc = new MsgDesc();
        desc.setMsgID(messageType);
        desc.setSysTime(Converter.toString(new Date()));
        desc.setDeviceNumber(monitorInfo.getDeviceNumber());
        desc.setMonitorId(monitorInfo.getMonitorId());
        desc.setMonitorName(monitorInfo.getMonitorName());
        desc.setDeviceId(monitorInfo.getDeviceId());
        monitorStateInfo.setDesc(desc);
        monitorStateInfo.setData(data);
        webClientManager.sendMsgToAll((JSONObject) JSONObject.toJSON(monitorStateInfo));
    }

    /**
     * 获取车辆的所有待处理的二级数据包
     *
     * @param type 类型 [f3\aso]
     * @param mobile 车机号码
     * @return 待处理的二级数据包
     */
    public List<T808Message> getT808MessageByMobile(String type, String mobile) {
        // A miss loads the entry from Redis. Values come out in the map's iteration order, not the
        // order they were added, and a map that holds the marker yields an empty list.
        String key = String.format(RedisKeyVariable.STANDBY_MESSAGE_KEY, type, mobile);
        Map<String, String> map = STANDBY_MESSAGE_CACHE.get(key);
        List<T808Message> messageList = new ArrayList<>();
        if (Objects.isNull(map) || map.isEmpty() || map.containsKey(NO_WAIT_SEND_MESSAGE)) {
            return messageList;
        }
        map.values().stream().forEach(item -> {
            messageList.add(JSONObject.parseObject(item, T808Message.class));
        });
        return messageList;
    }

    /**
     * 校验是否有等待下发的二级数据
     *
     * @param mobile 车机号码
     * @return true/false
     */
    public boolean checkStandbyMessage(String type, String mobile) {
        String key = String.format(RedisKeyVariable.STANDBY_MESSAGE_KEY, type, mobile);
        Map<String, String> map = STANDBY_MESSAGE_CACHE.get(key);
        if (Objects.isNull(map) || map.isEmpty() || map.containsKey(NO_WAIT_SEND_MESSAGE)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 添加二级协议对象到缓存里面
     *
     * @param t808Message 得到的数据包信息
     * @param type 类型 [f3\aso]
     * @return 添加成功或添加失败
     */
    public boolean addStandbyMessage(T808Message t808Message, String type) {
        try {
            String mobile = t808Message.getMsgHead().getMobile();
            int msgSn = t808Message.getMsgHead().getMsgSN();
            int msgId = t808Message.getMsgHead().getMsgID();
            // The field is msgId_msgSn for f3. For aso, the body's type goes in the middle:
            // message id 35072, body type 241 and serial 7 give 35072_241_7, which
            // removeStandByMsgId rebuilds from msgId 241 and msgSn 7.
            String field = String.format("%d_%d", msgId, msgSn);
            if (Objects.equals(type, STANDBY_TYPE_ASO)) {
                JSONObject msgBody = JSON.parseObject(JSON.toJSONString(t808Message.getMsgBody()));
                field = String.format("%d_%d_%d", msgId, msgBody.getIntValue("type"), msgSn);
            }
            String redisKey = String.format(RedisKeyVariable.STANDBY_MESSAGE_KEY, type, mobile);
            Map<String, String> messageMap = STANDBY_MESSAGE_CACHE.get(redisKey);
            if (Objects.isNull(messageMap)) {
                messageMap = new ConcurrentHashMap<>();
            }
            //清除key
            messageMap.remove(NO_WAIT_SEND_MESSAGE);
            // With the marker removed just above, readers now see this entry; if it stayed, the
            // map would still read as empty.
            messageMap.put(field, JSONObject.toJSONString(t808Message));
            // Putting the map back restarts its 30-minute expiry. The same entry then goes to the
            // Redis hash under the same key and field at index 5, so a later reload finds it.
            STANDBY_MESSAGE_CACHE.put(redisKey, messageMap);
            //将数据写入到redis中
            RedisBean addMsg = new RedisBean(redisKey, field, JSONObject.toJSONString(t808Message),
                    5, RedisKeyVariable.REDIS_OVERDUE_TIME.intValue());
            addMsg.setType(1);
            RedisBeanQueue.putRedisBean(addMsg);
            return Boolean.TRUE;
        } catch (Exception ex) {
            // A failure returns false without logging; if it happens after the put, the cache
            // already holds the entry.
            return Boolean.FALSE;
        }
    }

    /**
     * 根据msgId和msgSn删除缓存信息
     *
     * @param type 类型 [f3\aso]
     * @param mobile 车机号码
     * @param msgId 消息id
     * @param msgSn 流水号
     * @return true
     */
    public boolean removeStandByMsgId(String type, String mobile, int msgId, int msgSn) {
        // Builds the same field as addStandbyMessage. For aso, the first part is fixed to 0x8900
        // and msgId fills the body-type slot, and a field that is absent leaves the map unchanged.
        String key = String.format(RedisKeyVariable.STANDBY_MESSAGE_KEY, type, mobile);
        String field = String.format("%d_%d", msgId, msgSn);
        if (Objects.equals(type, STANDBY_TYPE_ASO)) {
            field = String.format("%d_%d_%d", 0x8900, msgId, msgSn);
        }
        Map<String, String> messageMap = STANDBY_MESSAGE_CACHE.get(key);
        messageMap.remove(field);
        // Removing the last entry puts the marker back, so the empty state stays cached.
        if (messageMap.isEmpty()) {
            messageMap.put(NO_WAIT_SEND_MESSAGE, NO_WAIT_SEND_MESSAGE);
        }
        STANDBY_MESSAGE_CACHE.put(key, messageMap);
        // The Redis hash field is deleted too, and true is returned in every case.
        redisHelper.delHashField(key, field, 5);
        return Boolean.TRUE;
    }

    /**
     * 创建等待发送的二级协议map对象
     *
     * @param key 缓存key
     * @return map对象
     */
    private Map<String, String> createNullT08Message(String key) {
        Map<String, String> map = new ConcurrentHashMap<>();
        // Copies every field of the Redis hash at index 5 and adds the marker when there are none,
        // so the cache never holds an empty map.
        Map<String, String> stored = redisHelper.getHashAllValues(key, 5);
        if (Objects.nonNull(stored)) {
            map.putAll(stored);
        }
        if (map.isEmpty()) {
            map.put(NO_WAIT_SEND_MESSAGE, NO_WAIT_SEND_MESSAGE);
        }
        return map;
    }

    /**
     * 清除车辆状态信息
     */
    public void monitorOnlineStatusClear() {
        // Scans index 0 for keys ending in -vehiclestatus, with a count argument of 1000, and
        // deletes them all in one call; nothing happens when no key matches.
        Set<String> keys = redisHelper.scanKeys("*-vehiclestatus", 1000, 0);
        if (Objects.isNull(keys) || keys.size() == 0) {
            return;
        }
        String[] keyStrs = keys.toArray(new String[keys.size()]);
        redisHelper.deleteKey(keyStrs, 0);
    }
}
