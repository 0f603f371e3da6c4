/*
 * Keeps one shared memcached client, built once when the class loads from the "memcached" config,
 * and exposes static helpers to store, read and delete values through it. The static block uses
 * the binary protocol and adds PLAIN authentication only when a user name is set. If the client
 * cannot be created, the IOException is rethrown as a BusinessException while the class
 * initializes.
 */
package org.selvevia.utils;

import java.io.IOException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.auth.AuthDescriptor;
import net.spy.memcached.auth.PlainCallbackHandler;

import org.selvevia.model.MemcacheConfig;
import org.apache.commons.lang3.StringUtils;

/**
 * Memcache工具类
 */
public class MemcacheUtils {
    private static MemcachedClient client;
    /** 配置文件，配置IP地址、登录名和密码 */
    private static MemcacheConfig config = new ConfigLoader().load("memcached", MemcacheConfig.class);
    static {
    	AuthDescriptor ad = new AuthDescriptor(new String[] { "PLAIN" }, new PlainCallbackHandler(config.getUser(), config.getPassword()));
		try {
			ConnectionFactoryBuilder conn = new ConnectionFactoryBuilder().setProtocol(ConnectionFactoryBuilder.Protocol.BINARY);
			if (StringUtils.isNotBlank(config.getUser())) { // 需要验证身份
				conn.setAuthDescriptor(ad);
			}
			client = new MemcachedClient(conn.build(), AddrUtil.getAddresses(config.toAddr()));
		} catch (IOException e) {
			throw new Exceptions.BusinessException(e);
		}
    }
	/**
	 * 以键值对方式存放，默认为1个月
	 * @param key   存放的键值
	 * @param value 存放的值
	 */
    public static void set(String key, Object value) {
    	// 60 * 60 * 24 * 30 = 2,592,000 seconds, which is 30 days.
    	client.set(key, 60 * 60 * 24 * 30, value);
    }

    /**
     * 以键值对方式存放，有效期为param的秒数
     * @param key   存放的键值
     * @param value 存放的值
     * @param secs  有效期的秒数
     */
    public static void set(String key, Object value, int secs) {
    	client.set(key, secs, value);
    }

    /**
     * @param key 查询的键名
     * @return 返回该键值的Object对象
     */
    public static Object get(String key) {
    	return client.get(key);
    }

    /**
     * @param key 查询的键名
     * @return 返回该键值的String对象
     */
    public static String getString(String key) {
        Object val = client.get(key);
		// A cache miss returns null here rather than the text "null" that String.valueOf would
		// give.
		if (val == null) return null;
        return String.valueOf(val);
    }

    /**
     * 删除key
     * @param key 要删除的键名
     */
    public static void delete(String key) {
    	client.delete(key);
    }
}
