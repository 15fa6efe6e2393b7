/*
 * Runs the Redis-backed store against the Redis named by SSO_TEST_REDIS, and skips every test when
 * that variable is unset. One test checks sessions, permissions and the Redis keys the store
 * writes under app code demo. The other connects JedisUtil in standalone mode with database 1, and
 * then in sentinel and cluster modes when their variables are given.
 */
package com.lorredor.core.login;

import static com.lorredor.core.TestSupport.permissions;
import static com.lorredor.core.TestSupport.setUp;
import static com.lorredor.core.TestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lorredor.core.entity.RedisVo;
import com.lorredor.core.store.SsoTokenStore;
import com.lorredor.core.util.JedisUtil;
import com.lorredor.core.util.RedisMode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

/** Sessions in the Redis that SSO_TEST_REDIS (host:port) names; .ci/run starts it. */
class SsoTokenLoginHelperTest {

    private static final String REDIS = System.getenv("SSO_TEST_REDIS");

    @BeforeEach
    void connect() {
        // assumeTrue marks the test skipped, not failed, when no Redis is configured.
        assumeTrue(REDIS != null, "SSO_TEST_REDIS is not set");
        RedisVo redisVo = new RedisVo();
        redisVo.setHost(REDIS);
        JedisUtil.init(redisVo);
    }

    @Test
    void sessionsLiveInRedisUnderTheAppCode() {
        // The Redis store is passed in, so setFilter keeps it instead of installing the in-memory
        // one.
        SsoTokenStore store = setUp("", new SsoTokenLoginHelper(), 1);
        store.setExpireTime(120);
        store.login("redis-1", user("rita", "redis-1"));
        assertEquals("rita", store.loginCheck("redis-1").getUsername());
        store.setUserPermissions(permissions("/api/**"), "redis-1");
        assertEquals(permissions("/api/**"), store.getUserPermissions("redis-1"));
        store.setAllPermissions(permissions("/all/**"));
        assertEquals(permissions("/all/**"), store.getAllPermissions());
        try (Jedis jedis = new Jedis(HostAndPort.from(REDIS))) {
            // The TTL must lie in (0, 120] after a 120-second expire time, which shows that login
            // applies the expiry.
            long ttl = jedis.ttl("ytd:sso:accessToken:demo:redis-1");
            assertTrue(ttl > 0 && ttl <= 120, "ttl " + ttl);
            // The store also maps the username to its token, under a key of its own.
            assertEquals("redis-1", jedis.get("ytd:sso:accessToken:demo:rita"));
            assertTrue(jedis.exists("ytd:permission::userList:demo:redis-1"));
            store.removeAllPermissions();
            assertFalse(jedis.exists("ytd:permission:list:demo"));
            store.logout("redis-1");
            assertNull(store.loginCheck("redis-1"));
            // Logout deletes the token key in Redis, not only the cached lookup.
            assertFalse(jedis.exists("ytd:sso:accessToken:demo:redis-1"));
        }
        store.removeUserPermissions("redis-1");
        assertNull(store.getUserPermissions("redis-1"));
    }

    @Test
    void initConnectsInEachMode() {
        RedisVo redisVo = new RedisVo();
        redisVo.setHost(REDIS);
        // Database 1 is checked by selecting it on a separate connection and reading the key back.
        redisVo.setDatabaseStr("1");
        JedisUtil.init(redisVo);
        JedisUtil.setStringValue("mode-key", "standalone", 60);
        try (Jedis jedis = new Jedis(HostAndPort.from(REDIS))) {
            jedis.select(1);
            assertEquals("standalone", jedis.get("mode-key"));
        }
        String sentinel = System.getenv("SSO_TEST_REDIS_SENTINEL");
        String cluster = System.getenv("SSO_TEST_REDIS_CLUSTER");
        // The sentinel and cluster parts run only when both variables are set; otherwise the test
        // is marked skipped here, after the standalone part has passed.
        assumeTrue(sentinel != null && cluster != null, "no sentinel or cluster to try");
        redisVo = new RedisVo();
        redisVo.setMode(RedisMode.SENTINEL);
        redisVo.setMasterName(System.getenv("SSO_TEST_REDIS_MASTER"));
        redisVo.setClusterRedisHost(sentinel);
        JedisUtil.init(redisVo);
        JedisUtil.setObjectValue("mode-key", user("sam", "sentinel"), 60);
        // Object round trip through Java serialization; equality comes from the Lombok equals on
        // SsoUser and CoreApp.
        assertEquals(user("sam", "sentinel"), JedisUtil.getObjectValue("mode-key"));
        // Reuses the same RedisVo with a new mode; init closes the sentinel client before
        // connecting to the cluster.
        redisVo.setMode(RedisMode.CLUSTER);
        redisVo.setClusterRedisHost(cluster);
        JedisUtil.init(redisVo);
        JedisUtil.setStringValue("mode-key", "cluster", 60);
        assertEquals("cluster", JedisUtil.getStringValue("mode-key"));
    }
}
