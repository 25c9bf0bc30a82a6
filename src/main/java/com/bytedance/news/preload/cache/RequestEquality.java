/*
 * Questions the cache check asks of a request's entry: is there one, is it still valid, and its
 * body as text.
 */
package com.bytedance.news.preload.cache;

import com.bytedance.news.preload.cache.api.RequestCacheValidator;

import java.io.IOException;

import okio.Okio;

class RequestEquality {

  static boolean hasCache(BaseRequest request, CacheStore cache) {
    return CacheUtils.closeSourceData(cache.getData(request.getKey()));
  }

  /**
   * Valid when the entry has not expired and, for a request with a RequestCacheValidator, the
   * validator accepts it.
   */
  static boolean isCacheValid(CacheStore cache, BaseRequest request) {
    SourceData sourceData = CacheUtils.getValidSource(cache, request.getKey());
    if (sourceData == null) {
      return false;
    }
    try {
      RequestCacheValidator validator = request instanceof PreloadRequest
          ? ((PreloadRequest) request).getCacheValidator() : null;
      return validator == null || validator.isCacheValid(sourceData);
    } finally {
      sourceData.close();
    }
  }

  static String readString(SourceData sourceData) {
    try {
      return Okio.buffer(sourceData.getBody()).readUtf8();
    } catch (IOException e) {
      return null;
    } finally {
      sourceData.close();
    }
  }
}
