/*
 * Wraps a single static Redis client that init chooses from the RedisVo mode, and offers get,
 * set-with-expiry and delete by key. Objects are stored by Java serialization under the key's
 * UTF-8 bytes, and strings are stored as given. init must run before any other call, because the
 * client field stays null until then. Calling init again closes the previous client first.
 */
package com.lorredor.core.util;

import com.lorredor.core.conf.Conf;
import com.lorredor.core.entity.RedisVo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.SerializationUtils;
import org.springframework.util.StringUtils;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.JedisSentineled;
import redis.clients.jedis.UnifiedJedis;

/**
 * Redis 访问: 对象以 Java 序列化保存, 字符串原样保存
 */
public class JedisUtil {

	private static UnifiedJedis jedis;

	private JedisUtil() {
	}

	/**
	 * 按 RedisVo.mode 连接: standalone (默认)、sentinel、cluster
	 */
	public static void init(RedisVo redisVo) {
		// Closing before replacing releases the old client's connections when init runs again, as
		// the tests do once per mode.
		if (jedis != null) {
			jedis.close();
		}
		String mode = redisVo.getMode();
		// A null or unrecognised mode matches neither constant and falls through to standalone.
		if (RedisMode.CLUSTER.equals(mode)) {
			jedis = new JedisCluster(hosts(redisVo.getClusterRedisHost()), config(redisVo.getClusterRedisPassword(), null));
		} else if (RedisMode.SENTINEL.equals(mode)) {
			// Sentinel mode: the password goes into the master connection config, while the
			// sentinels themselves get a config with no password.
			jedis = new JedisSentineled(redisVo.getMasterName(), config(redisVo.getClusterRedisPassword(), null),
					hosts(redisVo.getClusterRedisHost()), DefaultJedisClientConfig.builder().build());
		} else {
			// Standalone reads its host, password and database from fields separate from those of
			// cluster and sentinel mode.
			jedis = new JedisPooled(HostAndPort.from(redisVo.getHost().trim()), config(redisVo.getPassword(), redisVo.getDatabaseStr()));
		}
	}

	private static Set<HostAndPort> hosts(String hosts) {
		// Splits on Conf.COMMA and trims each entry before parsing host:port; repeated hosts
		// collapse into one entry of the set.
		return Arrays.stream(hosts.split(Conf.COMMA)).map(host -> HostAndPort.from(host.trim())).collect(Collectors.toSet());
	}

	private static JedisClientConfig config(String password, String database) {
		DefaultJedisClientConfig.Builder builder = DefaultJedisClientConfig.builder();
		if (StringUtils.hasText(password)) {
			builder.password(password);
		}
		// The database is set only when given; non-numeric text throws NumberFormatException from
		// parseInt.
		if (StringUtils.hasText(database)) {
			builder.database(Integer.parseInt(database.trim()));
		}
		return builder.build();
	}

	public static Object getObjectValue(String key) {
		byte[] value = jedis.get(key.getBytes(StandardCharsets.UTF_8));
		return value == null ? null : SerializationUtils.deserialize(value);
	}

	public static void setObjectValue(String key, Object value, int seconds) {
		// Redis rejects a non-positive SETEX expiry, so seconds must be at least 1.
		jedis.setex(key.getBytes(StandardCharsets.UTF_8), seconds, SerializationUtils.serialize(value));
	}

	public static String getStringValue(String key) {
		return jedis.get(key);
	}

	public static void setStringValue(String key, String value, int seconds) {
		jedis.setex(key, seconds, value);
	}

	public static void del(String key) {
		jedis.del(key);
	}
}
