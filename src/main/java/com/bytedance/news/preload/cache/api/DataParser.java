/*
 * Turns a template preload's fetched response into the entries to cache under its template id.
 */
package com.bytedance.news.preload.cache.api;

import android.webkit.WebResourceResponse;

public interface DataParser {
  IParsedData parse(WebResourceResponse response);
}
