/*
 * Wraps a spymemcached client for string-keyed caching and keeps one client per environment in
 * static fields, so later instances with the same live flag reuse it. The first instance for a
 * flag loads live/memcached or dev/memcached and connects over the binary protocol. It adds PLAIN
 * authentication only when the configured user name is not blank.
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

public class MemcacheContainer {
	private final MemcachedClient client;
	private static MemcachedClient liveClient = null;
	private static MemcachedClient devClient = null;

	public MemcacheContainer(boolean live) {
		if (live && liveClient != null) {
			this.client = liveClient;
			return;
		} else if (!live && devClient != null) {
			this.client = devClient;
			return;
		}
		String dir = live ? "live" : "dev";
		MemcacheConfig config = new ConfigLoader().load(dir + "/memcached", MemcacheConfig.class);
		try {
			ConnectionFactoryBuilder connBuilder = new ConnectionFactoryBuilder()
					.setProtocol(ConnectionFactoryBuilder.Protocol.BINARY);
			if (StringUtils.isNotBlank(config.getUser())) {
				AuthDescriptor authDescriptor = new AuthDescriptor(new String[]{"PLAIN"},
						new PlainCallbackHandler(config.getUser(), config.getPassword()));
				connBuilder.setAuthDescriptor(authDescriptor);
			}
			this.client = new MemcachedClient(connBuilder.build(),
					AddrUtil.getAddresses(config.toAddr()));
			// The client is stored only after it is built, so a failed connection leaves the
			// static slot null and the next construction tries again.
			if (live) {
				liveClient = this.client;
			} else {
				devClient = this.client;
			}
		} catch (IOException e) {
			throw new Exceptions.BusinessException(e);
		}
	}

	public void set(String key, Object value) {
		// The default expiry is 24*60*60*30 = 2,592,000 seconds, which is thirty days.
		this.client.set(key, 24*60*60*30, value);
	}

	public void set(String key, Object value, int seconds) {
		this.client.set(key, seconds, value);
	}

	public Object get(String key) {
		return this.client.get(key);
	}

	public String getString(String key) {
		Object value = this.client.get(key);
		if (value == null) {
			return null;
		}
		// Non-string values are turned into text with String.valueOf, and a cache miss returns
		// null rather than the text "null".
		return String.valueOf(value);
	}

	public void delete(String key) {
		this.client.delete(key);
	}
}
