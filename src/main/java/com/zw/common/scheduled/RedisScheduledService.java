/*
 * Spring bean that resets monitor online state at startup. Then, on a fixed delay, it drains
 * RedisBeanQueue and applies each queued write through RedisHelper in queue order. Each bean's
 * type picks the command and its subarea picks the database index.
 */
package com.zw.common.scheduled;

import com.zw.common.domain.RedisBean;
import com.zw.common.redis.RedisBeanQueue;
import com.zw.common.redis.RedisHelper;
import com.zw.component.RedisCacheUtil;
import com.zw.handle.DeviceManager;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RedisScheduledService {
    private static final Logger log = LoggerFactory.getLogger(RedisScheduledService.class);

    @Autowired
    private RedisHelper redisHelper;
    @Autowired
    private RedisCacheUtil redisCacheUtil;
    @Autowired
    private DeviceManager deviceManager;

    @PostConstruct
    public void clearMonitorStatus() {
        // Runs once after injection and clears online status both in Redis and in DeviceManager's
        // map, before any scheduled write.
        redisCacheUtil.monitorOnlineStatusClear();
        deviceManager.removeAllMonitorStatusMap();
    }

    /**
     * Each run starts 200 ms after the previous one ends, so runs never overlap.
     */
    @Scheduled(fixedDelay = 200)
    public void writeRedis() {
        RedisBean bean;
        // Drains the queue fully on each run; beans queued during the loop are handled in the same
        // run.
        while ((bean = RedisBeanQueue.poll()) != null) {
            try {
                // Type 0 sets a value with expiry, 1 sets a hash field and expires the hash, and 2
                // deletes the key. Any other type is skipped without logging.
                switch (bean.getType()) {
                    case 0:
                        redisHelper.setex(bean.getKey(), bean.getSeconds(), bean.getData(), bean.getSubarea());
                        break;
                    case 1:
                        redisHelper.hset(bean.getKey(), bean.getField(), bean.getData(), bean.getSeconds(), bean.getSubarea());
                        break;
                    case 2:
                        redisHelper.deleteKey(new String[] {bean.getKey()}, bean.getSubarea());
                        break;
                }
            } catch (Exception e) {
                // A failed write is logged with its key, and the loop continues with the next
                // bean.
                log.error("写入redis异常:{}", bean.getKey(), e);
            }
        }
    }
}
