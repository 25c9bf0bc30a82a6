/*
 * The default Fetcher, on OkHttp. A response that is not 2xx fails the fetch.
 */
package com.bytedance.news.preload.cache;

import android.text.TextUtils;

import com.bytedance.news.preload.cache.api.Key;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class HttpFetcher implements Fetcher {
  /**
   * One client serves every fetch this fetcher makes.
   */
  private final OkHttpClient client = new OkHttpClient();

  @Override
  public SourceData fetch(String url, Map<String, String> headers, String userAgent, Key key) throws IOException {
    Request.Builder builder = new Request.Builder().url(url).headers(CacheUtils.mapToHeaders(headers));
    // An empty or null agent keeps whatever User-Agent the given headers or OkHttp supply;
    // otherwise header replaces any User-Agent already set.
    if (!TextUtils.isEmpty(userAgent)) {
      builder.header("User-Agent", userAgent);
    }
    Response response = client.newCall(builder.build()).execute();
    ResponseBody body = response.body();
    // The body is not handed on in this case, so closing the response here releases its
    // connection.
    if (!response.isSuccessful() || body == null) {
      response.close();
      throw new IOException("HTTP " + response.code() + " for " + url);
    }
    Map<String, String> headerMap = CacheUtils.headersToMap(response.headers());
    // Header names are case-insensitive, while SourceData looks the type up as "Content-Type".
    MediaType contentType = body.contentType();
    if (contentType != null) {
      headerMap.put("Content-Type", contentType.toString());
    }
    // The open body source goes into SourceData unread, so the connection is held until that
    // source is consumed and closed.
    return new SourceData(new Gson().toJson(headerMap), body.source(), key, userAgent);
  }
}
