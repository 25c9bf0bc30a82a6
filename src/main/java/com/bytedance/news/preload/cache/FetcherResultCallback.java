/*
 * Set through TTPreLoadConfig: told the outcome of every fetch the preload makes, with the failure
 * message when it failed.
 */
package com.bytedance.news.preload.cache;

public interface FetcherResultCallback {
  void onFetchResult(String url, boolean success, String message);
}
