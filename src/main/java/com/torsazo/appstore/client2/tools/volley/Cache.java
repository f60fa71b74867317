package com.torsazo.appstore.client2.tools.volley;

import java.util.Collections;
import java.util.Map;

/**
 * 一个简单的缓存机制，实现者应确保实现变更操纵数据的所有方法都是线程安全的
 */
public interface Cache {
	/**
	 * Retrieves an entry from the cache. 根据给定的key取数据
	 * 
	 * @param key
	 *            Cache key
	 * @return An {@link Entry} or null in the event of a cache miss
	 *         返回一个缓存的数据，或在缓存中没有该数据时返回NULL
	 */
	public Entry get(String key);

	/**
	 * Adds or replaces an entry to the cache. 添加进缓存中
	 * 
	 * @param key
	 *            Cache key
	 * @param entry
	 *            Data to store and metadata for cache coherency, TTL, etc.
	 */
	public void put(String key, Entry entry);

	/**
	 * Performs any potentially long-running actions needed to initialize the
	 * cache. 进行缓存的初始化
	 */
	public void initialize();

	/**
	 * Invalidates an entry in the cache. 将cache中的内容设为无效
	 * 
	 * @param key
	 *            Cache key
	 * @param fullExpire
	 *            True to fully expire the entry, false to soft expire
	 *            true:完全清除该部分缓存数据；false:软清除该部分数据
	 */
	public void invalidate(String key, boolean fullExpire);

	/**
	 * Removes an entry from the cache. 删除缓存中的某个条目
	 * 
	 * @param key
	 *            Cache key
	 */
	public void remove(String key);

	/**
	 * Empties the cache. 清空缓存
	 */
	public void clear();

	/**
	 * Metadata class for cache entries.
	 * 实体类，数值传入的时候为毫秒数
	 */
	public static class Entry {
		/** The data returned from cache. 返回的数据 */
		public byte[] data;

		/**
		 * ETag for cache coherence. 为了缓存一致性
		 */
		public String etag;

		/** Date of this response as reported by the server. 从服务器返回的日期 */
		public long serverDate;

		/** 
		 * TTL for this record. 过期时间
		 */
		public long ttl;

		/**
		 * Soft TTL for this record. 需要刷新的时间
		 */
		public long softTtl;

		/**
		 * Immutable response headers as received from server; must be non-null.
		 * 返回的Headers
		 */
		public Map<String, String> responseHeaders = Collections.emptyMap();

		/**
		 * True if the entry is expired. 
		 * 比较当前时间与存活时间，false为没过期，true为过期
		 */
		public boolean isExpired() {
			// ttl is an absolute epoch-millisecond deadline, not a duration. With ttl = now +
			// 60000 the entry expires one minute from now, and a ttl of 0 is always expired.
			return this.ttl < System.currentTimeMillis();
		}

		/**
		 * True if a refresh is needed from the original data source. 
		 * 比较当前时间与软过期时间，true为需要刷新
		 */
		public boolean refreshNeeded() {
			// This is checked separately from ttl, so an entry can need a refresh while still
			// valid. For example, softTtl = now - 1 with ttl = now + 60000 gives true here and
			// false from isExpired.
			return this.softTtl < System.currentTimeMillis();
		}

	}

}
