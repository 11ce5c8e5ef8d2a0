/*
 * Process-wide queue of pending Redis writes. Producers call putRedisBean, and
 * RedisScheduledService drains it with poll, which returns null when the queue is empty.
 */
package com.zw.common.redis;

import com.zw.common.domain.RedisBean;

import java.util.concurrent.LinkedBlockingQueue;

public class RedisBeanQueue {
    private static final LinkedBlockingQueue<RedisBean> QUEUE = new LinkedBlockingQueue<>();

    public static void putRedisBean(RedisBean redisBean) {
        // The queue is unbounded, so offer never blocks or fails for lack of capacity.
        QUEUE.offer(redisBean);
    }

    public static RedisBean poll() {
        return QUEUE.poll();
    }
}
