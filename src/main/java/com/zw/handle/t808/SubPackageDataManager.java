/*
 * Holds reassembly state for multi-packet 808 messages: the collected data and the first packet's
 * serial, under one key. Both expire ten minutes after their last write. put refreshes both
 * entries and remove clears both.
 */
package com.zw.handle.t808;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.zw.common.domain.device.t808.SubPackageData;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

// 808分包数据缓存; key: 手机号_设备类型_消息ID_分包总数
@Component
public class SubPackageDataManager {
    private final Cache<String, SubPackageData> dataCache = Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

    // 首包流水号(创建时收到的为第1包才记录，否则为0)
    private final Cache<String, Integer> initMsgSnCache = Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

    public SubPackageData getData(String key) {
        return dataCache.getIfPresent(key);
    }

    public void put(String key, SubPackageData data, int packageNo, int msgSn) {
        dataCache.put(key, data);
        // A put with any later packet number overwrites the serial with 0.
        initMsgSnCache.put(key, packageNo == 1 ? msgSn : 0);
    }

    public int getSubPackageInitMsgSn(String key) {
        // Returns 0 for a missing or expired key, the same as when the first packet was never
        // seen.
        return initMsgSnCache.asMap().getOrDefault(key, 0);
    }

    public void remove(String key) {
        dataCache.invalidate(key);
        initMsgSnCache.invalidate(key);
    }
}
