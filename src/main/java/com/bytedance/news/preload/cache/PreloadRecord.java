/*
 * One body written to the cache, as PreloadMonitor's listeners receive it: the bytes written, the
 * network type they came over, and the URL and tag of the fetch. Traffic is counted per key, the
 * fetch tag.
 */
package com.bytedance.news.preload.cache;

public class PreloadRecord {
  public final int networkType;
  public final long bytes;
  public final String url;
  public final String key;

  PreloadRecord(int networkType, long bytes, String url, String tag) {
    this.networkType = networkType;
    this.bytes = bytes;
    this.url = url;
    this.key = tag;
  }
}
