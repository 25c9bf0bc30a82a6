/*
 * Describes a cached resource: headers, request user agent, MIME and encoding types, an Okio body
 * and its Key; being Closeable, it should be closed after use.
 */
package com.bytedance.news.preload.cache.api;

import java.io.Closeable;
import java.util.Map;

import okio.Source;

public interface ISourceData extends Closeable {

    Map<String, String> getHeaders();

    String getRequestUserAgent();

    String getMimeType();

    String getEncodeType();

    Source getBody();

    Key getKey();

}
