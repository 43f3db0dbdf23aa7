/*
 * Reads and writes single fields of Redis hashes through one shared JedisPool. Each value is
 * stored as Gson JSON text, so hget can turn it back into the class the caller names. The pool is
 * built once, when the class loads, from redis.host and redis.port in redis.properties on the
 * classpath.
 */
package com.framework.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.google.gson.Gson;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * @description Redis hash读写，值以JSON文本保存；地址见redis.properties
 * @ClassName: RedisHelper.java
 */
public class RedisHelper {

	private static final Gson GSON = new Gson();
	/**
	 * Built during class initialisation, so an unreadable file or a port that is not a number
	 * stops the class from loading.
	 */
	private static final JedisPool POOL = createPool();

	private static JedisPool createPool() {
		Properties settings = new Properties();
		try (InputStream in = RedisHelper.class.getResourceAsStream("/redis.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read redis.properties", e);
		}
		return new JedisPool(settings.getProperty("redis.host"), Integer.parseInt(settings.getProperty("redis.port")));
	}

	/**
	 * The value under field of the hash key, turned back into type, or null where there is none.
	 */
	public static <T> T hget(String key, String field, Class<T> type) {
		// try-with-resources closes the Jedis, which hands the connection back to the pool.
		try (Jedis jedis = POOL.getResource()) {
			String value = jedis.hget(key, field);
			return value == null ? null : GSON.fromJson(value, type);
		}
	}

	/**
	 * Stores value under field of the hash key and sets the hash to expire in seconds.
	 */
	public static void hset(String key, String field, Object value, int seconds) {
		try (Jedis jedis = POOL.getResource()) {
			jedis.hset(key, field, GSON.toJson(value));
			// EXPIRE applies to the whole hash, so every write restarts the countdown for all of
			// its fields together.
			jedis.expire(key, seconds);
		}
	}
}
