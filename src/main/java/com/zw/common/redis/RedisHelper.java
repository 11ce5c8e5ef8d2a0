/*
 * Thin Jedis wrapper used as a Spring bean. The pool is built from host and port after injection.
 * Each public method runs its commands through execute on a pooled connection switched to the
 * requested database index. Only getHashAllValues and scanKeys return results; the write methods
 * discard them.
 */
package com.zw.common.redis;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

@Component
public class RedisHelper {
    @Value("${spring.redis.host}")
    private String host;
    @Value("${spring.redis.port}")
    private int port;

    private JedisPool pool;

    @PostConstruct
    public void init() {
        // Uses default pool settings. Host and port must already be injected, hence PostConstruct.
        pool = new JedisPool(new JedisPoolConfig(), host, port);
    }

    private <T> T execute(int db, Function<Jedis, T> action) {
        // try-with-resources returns the connection to the pool even when the action throws.
        try (Jedis jedis = pool.getResource()) {
            // A pooled connection keeps its last selected database, so each call selects db before
            // running the action.
            jedis.select(db);
            return action.apply(jedis);
        }
    }

    public void setex(String key, int seconds, String value, int db) {
        execute(db, jedis -> jedis.setex(key, seconds, value));
    }

    public void hset(String key, String field, String value, int seconds, int db) {
        execute(db, jedis -> {
            jedis.hset(key, field, value);
            // The expiry covers the whole hash and is reset on every field write. The two commands
            // are sent separately.
            return jedis.expire(key, seconds);
        });
    }

    public void delHashField(String key, String field, int db) {
        execute(db, jedis -> jedis.hdel(key, field));
    }

    public void deleteKey(String[] keys, int db) {
        execute(db, jedis -> jedis.del(keys));
    }

    public Map<String, String> getHashAllValues(String key, int db) {
        return execute(db, jedis -> jedis.hgetAll(key));
    }

    /**
     * Collects all keys matching pattern with cursor-based SCAN in place of one blocking command.
     * count is only a hint for each round.
     */
    public Set<String> scanKeys(String pattern, int count, int db) {
        return execute(db, jedis -> {
            Set<String> keys = new HashSet<>();
            ScanParams params = new ScanParams().match(pattern).count(count);
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<String> result = jedis.scan(cursor, params);
                // The Set absorbs keys that SCAN may return more than once.
                keys.addAll(result.getResult());
                cursor = result.getCursor();
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
            return keys;
        });
    }
}
