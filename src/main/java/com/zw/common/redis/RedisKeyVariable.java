package com.zw.common.redis;

public class RedisKeyVariable {
    // standby messages wait up to 7 days for their device
    public static final Long REDIS_OVERDUE_TIME = 7 * 24 * 3600L;
    // (type f3/aso, mobile)
    public static final String STANDBY_MESSAGE_KEY = "standby_message_%s_%s";
}
