/*
 * Task that reports a cache hit to the manager, or, when no valid cached entry exists, queues the
 * request and schedules a network fetch.
 */
package com.bytedance.news.preload.cache;

import android.support.annotation.NonNull;

/**
 * 检查request cache是否已经下载，如果没有下载，就走preload流程
 *
 */
class CacheCheckTask extends PreloadTask {
  private CacheStore cache;

  CacheCheckTask(@NonNull BaseRequest request,
                 @NonNull PreloadManager loader,
                 CacheStore cache) {
    super(request, loader);
    this.cache = cache;
  }

  @Override
  public void run() {
    if (!RequestEquality.hasCache(request, cache) || !RequestEquality.isCacheValid(cache, request)) {
      QueueManager.getInstance().enqueue(request);
      // Set before scheduleFetch is called, so the fetch starts with this retry count.
      request.setRetryCount(4);
      loader.scheduleFetch(request);
    } else {
      loader.onCacheHit(request);
    }
  }
}
