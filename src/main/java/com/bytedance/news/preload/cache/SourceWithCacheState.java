/*
 * Mutable holder pairing a result string with its cache state; it starts as null and
 * CacheState.CACHE_NONE.
 */
package com.bytedance.news.preload.cache;

public final class SourceWithCacheState {

  private String sourceResult = null;
  private CacheState cacheState = CacheState.CACHE_NONE;

  public String getSourceResult() {
    return sourceResult;
  }

  public void setSourceResult(String sourceResult) {
    this.sourceResult = sourceResult;
  }

  public CacheState getCacheState() {
    return cacheState;
  }

  public void setCacheState(CacheState cacheState) {
    this.cacheState = cacheState;
  }
}
