/*
 * Tracks two kinds of preload state in static fields shared by all callers. A set, locked on
 * itself, marks URLs as served from cache until finish removes them. A listener list gets a
 * PreloadRecord each time notifyListeners runs; SourceData.writeBody calls it after writing a
 * body. collectPreloadInfo registers a listener that adds record bytes per key into a map of
 * (non-WiFi, WiFi) totals. getCollectPreloadInfo copies those totals out, and
 * clearCollectPreloadInfo empties them.
 */
package com.bytedance.news.preload.cache;

import android.support.annotation.NonNull;

import com.bytedance.news.preload.cache.util.NetworkHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 预加载监控及流量统计
 */
public class PreloadMonitor {
  public interface PreloadListener {
    void onPreload(@NonNull PreloadRecord record);
  }

  /**
   * Each of the three accessors below locks on this set itself.
   */
  private static final Set<String> fromCacheKeys = new HashSet<>();

  // 标记该url来自缓存
  public static void setFromCache(String url) {
    synchronized (fromCacheKeys) {
      fromCacheKeys.add(url);
    }
  }

  // 该url是否来自缓存
  public static boolean isFromCache(String url) {
    synchronized (fromCacheKeys) {
      return fromCacheKeys.contains(url);
    }
  }

  /**
   * Removes the mark set by setFromCache; a URL that was never marked leaves the set unchanged.
   */
  public static void finish(String url) {
    synchronized (fromCacheKeys) {
      fromCacheKeys.remove(url);
    }
  }

  // ------ 预加载流量统计 -------- listeners ----------------
  private static final List<PreloadListener> flowListeners = new CopyOnWriteArrayList<>();

  public static void registerPreloadFlow(PreloadListener listener) {
    flowListeners.add(listener);
  }

  public static void unregisterPreloadFlow(PreloadListener listener) {
    flowListeners.remove(listener);
  }

  // 通知 listeners
  static void notifyListeners(PreloadRecord record) {
    for (PreloadListener listener : flowListeners) {
      listener.onPreload(record);
    }
  }

  /**
   * Keyed by record key; first holds bytes counted on non-WiFi networks, second holds bytes
   * counted on WiFi.
   */
  private static Map<String, Pair<Long, Long>> collectedInfo = new ConcurrentHashMap<>();

  /**
   * Each call registers one more listener, so calling it twice counts every record twice.
   */
  public static void collectPreloadInfo() {
    registerPreloadFlow(new PreloadMonitor.PreloadListener() {
      @Override
      public void onPreload(@NonNull PreloadRecord record) {
        // Under the same lock as the copy in getCollectPreloadInfo, so no count is lost.
        synchronized (PreloadMonitor.class) {
          Pair<Long, Long> info = collectedInfo.get(record.key);
          if (info == null) {
            info = new Pair<>(0L, 0L);
          }
          // Example: a 1000-byte WiFi record for a key at (0, 500) turns it into (0, 1500); any
          // other network type adds to first.
          if (record.networkType == NetworkHelper.NetworkType.WIFI.getValue()) {
            info.second = info.second + record.bytes;
          } else {
            info.first = info.first + record.bytes;
          }
          collectedInfo.put(record.key, info);
        }
      }
    });
  }

  public static Map<String, Pair<Long, Long>> getCollectPreloadInfo() {
    Set<String> keys = collectedInfo.keySet();
    Iterator<String> it = keys.iterator();
    Map<String, Pair<Long, Long>> infos = new HashMap<>();

    // 注意, 加锁copy
    synchronized (PreloadMonitor.class) {
      while (it.hasNext()) {
        String key = it.next();
        Pair<Long, Long> info = collectedInfo.get(key);
        if (info != null) {
          // New Pairs are built, so the returned map does not share the Pair objects the listener
          // keeps updating.
          infos.put(key, Pair.of(info.first, info.second));
        }
      }
    }
    return infos;
  }

  public static void clearCollectPreloadInfo() {
    collectedInfo.clear();
  }
}
