/*
 * Fetches one URL for the preload: the default is HttpFetcher, and a request can bring its own.
 * The result's header text is a JSON object of the response headers, its body the response body,
 * and it carries the request's key and user agent. A failed fetch throws.
 */
package com.bytedance.news.preload.cache;

import com.bytedance.news.preload.cache.api.Key;

import java.io.IOException;
import java.util.Map;

public interface Fetcher {
  SourceData fetch(String url, Map<String, String> headers, String userAgent, Key key) throws IOException;
}
