/*
 * What a business cache read found: no entry, an entry past its cache time, or a valid entry.
 */
package com.bytedance.news.preload.cache;

public enum CacheState {
  CACHE_NONE,
  CACHE_EXPIRED,
  CACHE_GET
}
