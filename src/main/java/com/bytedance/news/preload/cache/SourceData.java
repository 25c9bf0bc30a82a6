/*
 * Holds one response: a JSON header string, an Okio body source, its cache key and the request
 * user agent. Headers are parsed lazily into a map, and the content type comes from that map with
 * a text/html UTF-8 default; getMimeType and getEncodeType both read it. Each write method writes
 * one part to a sink and closes that sink. writeBody drains and closes the body, then reports the
 * byte count through PreloadMonitor. Because the body can be read only once, clone reads it into a
 * string and gives this object a fresh source.
 */
package com.bytedance.news.preload.cache;

import android.text.TextUtils;
import android.util.Log;

import com.bytedance.news.preload.cache.api.ISourceData;
import com.bytedance.news.preload.cache.api.Key;
import com.bytedance.news.preload.cache.util.NetworkHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;
import okio.Source;

public class SourceData implements ISourceData, Cloneable {
  /**
   * JSON object text mapping header names to values; its parsed form is cached in headers.
   */
  private String headersText;
  private HashMap<String, String> headers;
  private MediaType contentType;
  private String requestUserAgent;
  private Source body;
  private Key key;

  public SourceData(String headersText, Source body, Key key) {
    this.headersText = headersText;
    this.body = body;
    this.key = key;
  }

  public SourceData(String headersText, Source body, Key key, String requestUserAgent) {
    this.headersText = headersText;
    this.body = body;
    this.key = key;
    this.requestUserAgent = requestUserAgent;
  }

  @Override
  public Map<String, String> getHeaders() {
    // Parsing happens once: headers stays set after the first call, even when parsing failed and
    // it fell back to an empty map.
    if (headers == null && !TextUtils.isEmpty(headersText)) {
      if (TTPreload.debug) {
        Log.d("SourceData", "header str = " + headersText);
      }
      try {
        Gson gson = new Gson();
        headers = gson.fromJson(headersText, new TypeToken<HashMap<String, String>>() {
        }.getType());
      } catch (Exception e) {
        Log.e("SourceData", "parse header fail,  str = " + headersText);
      }
      if (TTPreload.debug) {
        Log.d("SourceData", "header size = " + (headers == null ? 0 : headers.size()));
      }
    }
    // Never returns null, so getContentType and reportPreloadInfo can call get on the result
    // directly.
    if (headers == null) {
      headers = new HashMap<>();
    }
    return headers;
  }

  public void setHeaders(String headersText) {
    this.headersText = headersText;
    // Clearing the map and the content type makes the next calls parse the new text.
    this.headers = null;
    this.contentType = null;
  }

  public void setRequestUserAgent(String requestUserAgent) {
    this.requestUserAgent = requestUserAgent;
  }

  @Override
  public String getRequestUserAgent() {
    return requestUserAgent;
  }

  @Override
  public String getMimeType() {
    MediaType contentType = getContentType();
    // Example: the default "text/html; charset=UTF-8" yields "text/html".
    return contentType.type() + "/" + contentType.subtype();
  }

  @Override
  public String getEncodeType() {
    if (getContentType().charset() != null) {
      return getContentType().charset().toString();
    }
    return null;
  }

  /**
   * Cached after the first call. Only the spellings "Content-Type" and then "content-type" are
   * looked up; any other casing falls back to the default.
   */
  public MediaType getContentType() {
    if (contentType == null) {
      String contentTypeStr = "text/html; charset=UTF-8";
      if (getHeaders() != null) {
        if (getHeaders().containsKey("Content-Type")) {
          contentTypeStr = getHeaders().get("Content-Type");
        } else if (getHeaders().containsKey("content-type")) {
          contentTypeStr = getHeaders().get("content-type");
        }
      }
      contentType = CacheUtils.parseMediaType(contentTypeStr);
    }
    return contentType;
  }

  @Override
  public Source getBody() {
    return body;
  }

  @Override
  public Key getKey() {
    return key;
  }

  /**
   * Returns true only when the text was written and flushed; the sink is closed in every case.
   */
  public boolean writeMeta(Sink sink) {
    boolean result = false;
    try {
      BufferedSink bufferedSink = Okio.buffer(sink);
      if (TTPreload.debug) {
        Log.d("SourceData", "write sink = " + headersText);
      }
      bufferedSink.writeUtf8(headersText);
      bufferedSink.flush();
      result = true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      CacheUtils.closeQuietly(sink);
    }
    return result;
  }

  public boolean writeUserAgent(Sink sink) {
    // A null agent is stored back into the field as a single space before writing.
    if (requestUserAgent == null) {
      requestUserAgent = " ";
    }
    boolean result = false;
    try {
      BufferedSink bufferedSink = Okio.buffer(sink);
      if (TTPreload.debug) {
        Log.d("SourceData", "write sink = " + requestUserAgent);
      }
      bufferedSink.writeUtf8(requestUserAgent);
      bufferedSink.flush();
      result = true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      CacheUtils.closeQuietly(sink);
    }
    return result;
  }

  public boolean writeBody(Sink sink) {
    boolean result = false;
    long size = 0;
    try {
      BufferedSink bufferedSink = Okio.buffer(sink);
      // writeAll reads the body to its end, so the body cannot be read again; the finally block
      // also closes it.
      size = bufferedSink.writeAll(body);
      bufferedSink.flush();
      if (TTPreload.debug) {
        Log.d("SourceData", key.toString() + " write length = " + size);
      }
      result = true;
      // Reported only after a successful write; the fetch_url and fetch_tag header values go into
      // the record even when absent.
      reportPreloadInfo(getHeaders(), size);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      CacheUtils.closeQuietly(sink);
      CacheUtils.closeQuietly(body);
    }
    return result;
  }

  // 处理预加载流量上报
  private void reportPreloadInfo(Map<String, String> header, long size) {
    int networkType =
        NetworkHelper.getNetworkType(TTPreload.getInstance().getContext()).getValue();
    String url = header.get("fetch_url");
    String tag = header.get("fetch_tag");
    PreloadMonitor.notifyListeners(
        new PreloadRecord(networkType, size, url, tag));
  }

  @Override
  public void close() {
    CacheUtils.closeQuietly(body);
  }

  @Override
  public SourceData clone() {
    try {
      // Reads the whole body into memory, then closes the original and swaps in a new source over
      // the same text so this object stays readable.
      String bodyStr = Okio.buffer(body).readUtf8();
      body.close();
      body = Okio.source(CacheUtils.stringToStream(bodyStr));
      // An empty body returns null, but by this point this object's body has already been
      // replaced.
      if (TextUtils.isEmpty(bodyStr)) {
        return null;
      }
      Source cloneBody = Okio.source(CacheUtils.stringToStream(bodyStr));
      return new SourceData(headersText, cloneBody, key, requestUserAgent);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
}
