/*
 * Where the default disk cache lives and how large it may grow.
 */
package com.bytedance.news.preload.cache;

import android.content.Context;

import java.io.File;

class PreloadFiles {
  private static final long CACHE_SIZE = 50L * 1024 * 1024;

  static File getCacheDir(Context context) {
    return new File(context.getCacheDir(), "ttpreload");
  }

  static long getCacheSize() {
    return CACHE_SIZE;
  }
}
