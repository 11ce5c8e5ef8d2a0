/*
 * Holds the in-memory state for forwarding terminal data to 809 platforms: platform parameters by
 * id, the platform ids each terminal identification is subscribed to, and a short-lived cache of
 * messages sent down to terminals. At startup init fills both maps from the settings DAO, and
 * initT809Data reloads them later. The start, close and end methods change a platform's status
 * flags and add or drop its subscriptions. t809CheckProtocolType reads both maps to choose the
 * target platforms for a message. Subscription changes go through synchronized methods, while
 * lookups read the concurrent maps without a lock.
 */
package com.zw.protocol.t809;

import com.alibaba.fastjson.JSON;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.common.component.AbstractManager;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.T809Plat;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.T809ThirdPlatFormSubscribe;
import com.zw.dao.T809SettingDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class T809Manager extends AbstractManager {

    private static final Logger log = LoggerFactory.getLogger(T809Manager.class);

    /**
     * Upper bound on entries in the sent-message cache.
     */
    @Value("${caffeine.size}")
    private Integer caffeineSize;

    /**
     * Minutes an unread entry stays in the sent-message cache before it expires.
     */
    @Value("${caffeine.monitorStatusTime}")
    private Integer monitorStatusTime;

    /**
     * Platform parameters keyed by platform id; the status flags on these objects decide whether a
     * platform receives forwarded data.
     */
    private Map<String, T809PlatformParam> platFormMap;

    /**
     * Terminal identification (the simcard_number column on load) mapped to the ids of the
     * platforms it forwards to; inner sets are concurrent so readers can iterate them while
     * subscriptions change.
     */
    private Map<String, Set<String>> subscribeMap;

    private LoadingCache<String, MsgDesc> SEND_TO_DEVICE_MSG_SN;

    @Autowired
    private T809SettingDao t809SettingDao;

    private T809Manager() {

    }

    @PostConstruct
    public void initT809Manager() {
        // Entries expire the given number of minutes after their last access; the loader returns
        // null, so a miss yields null and stores nothing.
        SEND_TO_DEVICE_MSG_SN = Caffeine.newBuilder().maximumSize(caffeineSize).expireAfterAccess(monitorStatusTime, TimeUnit.MINUTES).recordStats().build(key -> createNullMsgDesc(key));
    }

    private MsgDesc createNullMsgDesc(String key) {
        return null;
    }

    /**
     * 存入下发到终端的消息流水号
     */
    public void putSendToDeviceMsg(String key, MsgDesc msg) {
        // Callers must build the key as plateId_simcard_msgId_msgSn, matching
        // getT809PlatIdByMsgNum, or the entry is never found.
        SEND_TO_DEVICE_MSG_SN.put(key, msg);
    }

    /**
     * 获取下发到终端的消息信息，取出后从缓存中移除
     */
    public MsgDesc getT809PlatIdByMsgNum(int msgId, String simcardNumber, int msgSn, String plateId) {
        // Example: plateId "P", simcard "S1", msgId 1, msgSn 7 give key "P_S1_1_7".
        String key = plateId + "_" + simcardNumber + "_" + msgId + "_" + msgSn;
        MsgDesc msgDesc = SEND_TO_DEVICE_MSG_SN.get(key);
        if (Objects.nonNull(msgDesc)) {
            // Each entry is read once: a hit is removed so a repeated reply with the same serial
            // number gets null.
            SEND_TO_DEVICE_MSG_SN.invalidate(key);
            return msgDesc;
        }

        return null;
    }

    /**
     * 获取需要转发的809平台
     *
     * @param identification    终端手机号码或车牌号
     * @param monitorType       监管类型
     * @param invalid           过滤无效数据
     * @param effectProcolTypes 过滤指定协议的808数据
     * @return 需要转发的平台列表
     */
    public List<T809Plat> t809CheckProtocolType(String identification, int monitorType, int invalid, Set<String> effectProcolTypes) {
        List<T809Plat> t809Plats = new ArrayList<>();
        // With invalid 0 and no protocol types to filter, no platform qualifies and the result is
        // empty.
        if (invalid == 0 && effectProcolTypes.isEmpty()) {
            return t809Plats;
        }
        // Only monitorType 0 with a subscribed identification is forwarded; every other case
        // returns the empty list.
        if (!CollectionUtils.isEmpty(subscribeMap) && Objects.nonNull(identification) && subscribeMap.containsKey(identification) && monitorType == 0) {
            Set<String> ids = subscribeMap.get(identification);
            T809PlatformParam client = null;
            T809Plat t809Plat = null;
            for (String id : ids) {
                // A subscription can outlive its platform entry, so ids without parameters are
                // skipped.
                if (!platFormMap.containsKey(id)) {
                    continue;
                }
                client = platFormMap.get(id);
                // Platforms whose server status is 0 (set by endT809Server or never started) are
                // left out.
                if (client.getServerStatus().equals(0)) {
                    continue;
                }

                if (client.isInvalidFiltering(invalid)) {
                    continue;
                }

                // 当是过滤协议，且转发的协议的类型含有需要过滤的协议类型
                if (invalid == 0 && effectProcolTypes.contains(String.valueOf(client.getProtocolType()))) {
                    continue;
                }

                t809Plat = new T809Plat();
                t809Plat.setPlatId(id);
                t809Plat.setType(client.getProtocolType());
                t809Plats.add(t809Plat);
            }
            return t809Plats;
        }
        return t809Plats;
    }

    public List<T809Plat> t809CheckProtocolType(final String identification, final Integer monitorType) {
        // Passing invalid 1 and an empty set avoids the early return and turns off the
        // protocol-type filter, leaving the subscription, server-status and platform invalid-data
        // checks.
        return this.t809CheckProtocolType(identification, monitorType, 1, new HashSet<>());
    }

    public void initT809Data() {
        try {
            // The queries run before the maps are replaced, so a failed reload keeps the old maps.
            this.init();
        } catch (Exception e) {
            log.error("加载809转发平台数据异常:{}", e.getMessage(), e);
        }
    }

    @PostConstruct
    public void init() throws Exception {
        List<T809PlatformParam> platformParamList = t809SettingDao.getPlatFrom(null, 1);
        List<Map<String, Object>> platToVechicles = t809SettingDao.getPlatToVechicle(null);
        subscribeMap = new ConcurrentHashMap<>();
        platFormMap = new ConcurrentHashMap<>();
        // Capacity falls back to 5 platforms or 15 subscriptions when the query returns no rows.
        platFormMap = new ConcurrentHashMap<>(platformParamList.size() == 0 ? 5 : platformParamList.size());
        for (T809PlatformParam param : platformParamList) {
            platFormMap.put(param.getId(), param);
        }
        subscribeMap = new ConcurrentHashMap<>(platToVechicles.size() == 0 ? 15 : platToVechicles.size());
        for (Map<String, Object> map : platToVechicles) {
            // Rows without a simcard_number column are not subscribed.
            if (map.containsKey("simcard_number")) {
                final String identification = String.valueOf(map.get("simcard_number"));
                subscribe(identification, String.valueOf(map.get("setting_id")));
            }
        }
    }

    /**
     * Synchronized so the get-then-put of a new set cannot race with the other subscription
     * methods and lose an id.
     */
    public synchronized void subscribe(final String deviceNumber, final String setingId) {
        Set<String> set = subscribeMap.get(deviceNumber);
        if (set == null) {
            set = ConcurrentHashMap.newKeySet();
            subscribeMap.put(deviceNumber, set);
        }
        set.add(setingId);
    }

    /**
     * 车辆订阅809转发平台
     */
    public synchronized void subscribe(final T809ThirdPlatFormSubscribe subscribe) {
        // Merges the given setting ids into any existing set for the identification, creating a
        // set when there is none.
        Set<String> set = subscribeMap.getOrDefault(subscribe.getIdentification(), ConcurrentHashMap.newKeySet());
        set.addAll(subscribe.getSettingIds());
        subscribeMap.put(subscribe.getIdentification(), set);
        log.info("{}订阅809转发绑定信息:{}", subscribe.getIdentification(), JSON.toJSONString(set));
    }

    public synchronized void removeSubscribe(final T809ThirdPlatFormSubscribe subscribe) {
        // An unknown identification gets an empty throwaway set, so the call only logs.
        Set<String> set = subscribeMap.getOrDefault(subscribe.getIdentification(), new HashSet<>());
        set.removeAll(subscribe.getSettingIds());
        // Dropping emptied entries keeps forward809Count in getOnlineCount equal to the
        // identifications with at least one platform.
        if (set.isEmpty()) {
            subscribeMap.remove(subscribe.getIdentification());
        }
        log.info("{}取消809转发绑定信息:{}", subscribe.getIdentification(), JSON.toJSONString(subscribe.getSettingIds()));
    }

    /**
     * 启动主链接
     */
    public void startT809Main(String platId) {
        try {
            if (!platFormMap.containsKey(platId)) {
                // A platform not yet cached is loaded from the DAO first; if it still is not
                // found, nothing changes.
                List<T809PlatformParam> platformParamList = t809SettingDao.getPlatFrom(platId, 1);
                for (T809PlatformParam param : platformParamList) {
                    platFormMap.put(param.getId(), param);
                }
            }
            T809PlatformParam param = platFormMap.get(platId);
            if (Objects.isNull(param)) {
                return;
            }
            // Enables the main client and branch server flags; server status is left as it was, so
            // forwarding still depends on startT809Server.
            param.setMainClient(1);
            param.setBranchServer(1);
            platFormMap.put(platId, param);
            String identification = null;
            // Re-adds every vehicle bound to this platform, restoring subscriptions that
            // endT809Server removed.
            List<Map<String, Object>> platToVechicles = t809SettingDao.getPlatToVechicle(platId);
            for (Map<String, Object> map : platToVechicles) {
                if (map.containsKey("simcard_number")) {
                    identification = String.valueOf(map.get("simcard_number"));
                    subscribe(identification, String.valueOf(map.get("setting_id")));
                }
            }
        } catch (Exception ex) {
            log.error("开启809异常:{}", ex.getMessage(), ex);
        }
    }

    public void close809Main(String platId) {
        try {
            if (!platFormMap.containsKey(platId)) {
                List<T809PlatformParam> platformParamList = t809SettingDao.getPlatFrom(platId, 1);
                for (T809PlatformParam param : platformParamList) {
                    platFormMap.put(param.getId(), param);
                }
            }
            T809PlatformParam param = platFormMap.get(platId);
            if (param == null) {
                return;
            }
            // Only the main client flag is cleared; server status and subscriptions stay, so
            // t809CheckProtocolType can still select the platform.
            param.setMainClient(0);
            platFormMap.put(platId, param);
        } catch (Exception ex) {
            log.error("开启809异常:{}", ex.getMessage(), ex);
        }
    }

    public void startT809Server(String platId) {
        try {
            if (!platFormMap.containsKey(platId)) {
                // Unlike the main-link methods, this lookup passes null as the second DAO
                // argument.
                List<T809PlatformParam> platformParamList = t809SettingDao.getPlatFrom(platId, null);
                for (T809PlatformParam param : platformParamList) {
                    platFormMap.put(param.getId(), param);
                }
            }
            T809PlatformParam param = platFormMap.get(platId);
            if (Objects.nonNull(param)) {
                // Server status 1 is the flag t809CheckProtocolType requires before it selects a
                // platform.
                param.setServerStatus(1);
                platFormMap.put(platId, param);
            }
        } catch (Exception ex) {
            log.error("开启809异常:{}", ex.getMessage(), ex);
        }
    }

    public void setInvalidFilter(final String platId, final Integer invalid) {
        try {
            T809PlatformParam param = platFormMap.get(platId);
            if (Objects.nonNull(param)) {
                // The cached platform is updated first; the database update below runs even when
                // the platform is not cached.
                param.setInvalidFiltering(invalid);
                platFormMap.put(platId, param);
            }
            t809SettingDao.updateFilterStatus(platId, invalid);
        } catch (Exception ex) {
            log.error("设置是否过滤无效数据:{}", ex.getMessage(), ex);
        }
    }

    public void endT809Server(String platId) {
        try {
            if (!platFormMap.containsKey(platId)) {
                // An uncached platform is left untouched, with no database call.
                return;
            }
            T809PlatformParam param = platFormMap.get(platId);
            param.setServerStatus(0);
            param.setMainClient(0);
            param.setBranchServer(0);

            platFormMap.put(platId, param);

            // The flags are zeroed on the object before it is removed, so any other holder of that
            // object sees it as stopped.
            removeT809PlatformParam(platId);
        } catch (Exception ex) {
            log.error("关闭809服务异常:{}", ex.getMessage(), ex);
        }
    }

    public T809PlatformParam getT809PlatformParam(String platId) {
        return platFormMap.get(platId);
    }

    public void putT809PlatformParam(T809PlatformParam platformParam) {
        platFormMap.put(platformParam.getId(), platformParam);
    }

    public void removeT809PlatformParam(final String platId) {
        if (StringUtils.isBlank(platId)) {
            return;
        }
        // The key set of the concurrent map can be iterated while entries are removed from the
        // map.
        Set<String> identifications = subscribeMap.keySet();
        Set<String> ids = null;
        for (String ident : identifications) {
            ids = subscribeMap.getOrDefault(ident, new HashSet<>());
            if (!ids.contains(platId)) {
                continue;
            }
            // Terminals left with no platform are removed entirely, matching removeSubscribe.
            ids.remove(platId);
            if (ids.size() == 0) {
                subscribeMap.remove(ident);
            }
        }
        platFormMap.remove(platId);
    }

    /**
     * 获取平台数量及转发车辆数量
     */
    public Map<String, Integer> getOnlineCount() {
        Map<String, Integer> count = new HashMap<>();
        // platformCount counts every cached platform whatever its status; forward809Count counts
        // subscribed identifications, not platform-terminal pairs.
        count.put("platformCount", platFormMap.size());
        count.put("forward809Count", subscribeMap.size());
        return count;
    }

    @Override
    public void cacheUselessClear() {
    }

}
