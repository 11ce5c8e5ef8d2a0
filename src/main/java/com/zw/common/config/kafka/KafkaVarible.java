/*
 * Keeps a running flag and a start timestamp per key in static concurrent maps.
 * createKafkaStatusWork sets both of them. stopKafkaStatusWork clears only the flag, so the last
 * start time is kept.
 */
package com.zw.common.config.kafka;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KafkaVarible {
    private static final Map<KafkaKeyEnum, Boolean> WORKER_STATUS = new ConcurrentHashMap<>();
    private static final Map<KafkaKeyEnum, Long> START_TIME = new ConcurrentHashMap<>();

    public static void createKafkaStatusWork(KafkaKeyEnum key) {
        WORKER_STATUS.put(key, true);
        START_TIME.put(key, System.currentTimeMillis());
    }

    public static void stopKafkaStatusWork(KafkaKeyEnum key) {
        WORKER_STATUS.put(key, false);
    }

    // true while the last start is less than the given seconds old: no restart yet
    public static boolean isAllowRunKafkaWork(KafkaKeyEnum key, int seconds) {
        // Example with seconds 30: a start 10 s ago gives 10000 < 30000, so true. A key never
        // started uses a start of 0, so the elapsed time is the whole epoch and the result is
        // false.
        return System.currentTimeMillis() - START_TIME.getOrDefault(key, 0L) < seconds * 1000L;
    }

    public static boolean isWorkerStatusByEnum(KafkaKeyEnum key) {
        // An unknown key reads as not running.
        return WORKER_STATUS.getOrDefault(key, false);
    }
}
