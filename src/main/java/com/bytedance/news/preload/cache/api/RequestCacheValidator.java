/*
 * Set on a template preload: the cache check asks it whether an entry that has not expired is
 * still good, and fetches again when it says no.
 */
package com.bytedance.news.preload.cache.api;

public interface RequestCacheValidator {
  boolean isCacheValid(ISourceData sourceData);
}
