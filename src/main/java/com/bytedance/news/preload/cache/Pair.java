/*
 * Mutable pair of two values; PreloadMonitor keeps (non-WiFi, WiFi) byte totals in it.
 */
package com.bytedance.news.preload.cache;

public class Pair<F, S> {
  public F first;
  public S second;

  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public static <F, S> Pair<F, S> of(F first, S second) {
    return new Pair<>(first, second);
  }
}
