/*
 * Makes the default CacheStore: entries on disk in one folder, capped in size.
 */
package com.bytedance.news.preload.cache;

import java.io.File;

class CacheFactory {
  static CacheStore create(File directory, long maxSize) {
    return new DiskCacheStore(directory, maxSize);
  }
}
