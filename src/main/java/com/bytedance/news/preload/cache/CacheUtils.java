/*
 * Static helpers for the preload cache: hex encoding, quiet closing, OkHttp header conversion,
 * debug logging of streams, turning cached SourceData into a WebView response, expiry checks
 * against the fetch_time and fetch_cache_time headers, composite key building and splitting, and
 * media type parsing. The only mutable shared state is the synchronized hex buffer, and the
 * TTPreload.debug flag decides whether anything is logged.
 */
package com.bytedance.news.preload.cache;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.bytedance.news.preload.cache.api.ISourceData;
import com.bytedance.news.preload.cache.api.Key;
import com.bytedance.news.preload.cache.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.MediaType;

import okio.Okio;
import okio.Source;

/**
 * <p>
 * Usage：
 * 专注于提供基础利器
 */
public final class CacheUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    /**
     * Shared output buffer guarded by its own monitor in bytesToHex; its 64 chars fit exactly 32
     * input bytes.
     */
    private static final char[] HEX_BUFFER = new char[64];

    @NonNull
    public static String bytesToHex(@NonNull byte[] bytes) {
        // Locking the buffer keeps concurrent callers from interleaving writes into the shared
        // array.
        synchronized (HEX_BUFFER) {
            return bytesToHex(bytes, HEX_BUFFER);
        }
    }

    @NonNull
    private static String bytesToHex(@NonNull byte[] bytes, @NonNull char[] hexChars) {
        for (int i = 0; i < bytes.length; ++i) {
            // Masking undoes sign extension: byte -81 becomes 175, whose high nibble 10 gives 'a'
            // and low nibble 15 gives 'f'.
            int b = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[b >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        // The string always copies all 64 buffer chars, so it is exactly the input's hex only for
        // a 32-byte input; more than 32 bytes throws ArrayIndexOutOfBoundsException inside the
        // loop.
        return new String(hexChars);
    }


    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            // An IOException from close is printed; any other exception is swallowed silently.
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            catch (Exception e){}
        }
    }

    public static Map<String, String> headersToMap(Headers headers) {
        Map<String, String> headerMap = new HashMap<>();
        // Duplicate header names collapse: each later value overwrites the earlier one in the
        // HashMap.
        for (int i = 0, size = headers.size(); i < size; i++) {
            headerMap.put(headers.name(i), headers.value(i));
        }
        return headerMap;
    }

    public static Headers mapToHeaders(Map<String, String> headerMap) {
        Headers.Builder builder = new Headers.Builder();
        // A null map produces an empty Headers instance.
        if (headerMap != null) {
            for (String name : headerMap.keySet()) {
                builder.add(name, headerMap.get(name));
            }
        }
        return builder.build();
    }

    public static void logSource(String tag, Source source) {
        // Reads the whole source through logStream, which closes the stream, then closes the
        // source itself as well.
        InputStream stream = Okio.buffer(source).inputStream();
        logStream(tag, stream);
        closeQuietly(source);
    }

    public static void logStream(String tag, final InputStream stream) {
        InputStreamReader reader = null;
        BufferedReader in = null;
        try {
            reader = new InputStreamReader(stream);
            in = new BufferedReader(reader);
            String line = null;
            // Each line goes to Log.d under the tag; the finally block closes the reader, the
            // buffered reader and the stream whether or not reading failed.
            while ((line = in.readLine()) != null) {
                Log.d(tag, line);
            }
            in.close();
            reader.close();
        } catch (FileNotFoundException e) {
            System.out.println("no this file");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("io exception");
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
            closeQuietly(in);
            closeQuietly(stream);
        }
    }

    /**
     * Returns false only when sourceData is null; otherwise it closes it quietly and returns true
     * even if closing threw.
     */
    public static boolean closeSourceData(SourceData sourceData) {
        if (sourceData != null) {
            closeQuietly(sourceData);
        } else {
            return false;
        }
        return true;
    }

    public static InputStream toInputStream(ISourceData sourceData) {
        final InputStream stream = Okio.buffer(sourceData.getBody()).inputStream();
        // In debug builds the stream is wrapped only to log the source key when it is closed; all
        // reads delegate unchanged.
        if (TTPreload.debug) {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    return stream.read();
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return stream.read(b, off, len);
                }

                @Override
                public int available() throws IOException {
                    return stream.available();
                }

                @Override
                public void close() {
                    try {
                        stream.close();
                        Log.d("TTPreload_util", "close = " + sourceData.getKey());
                    } catch (Throwable e) {
                        // close() cannot declare IOException here, so sneakyThrow rethrows the
                        // original exception unchecked instead of wrapping it.
                        throw sneakyThrow(e);
                    }
                }

                @Override
                public String toString() {
                    return stream.toString();
                }

                // 原样抛出异常，不做包装
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            };
        }
        return stream;
    }


    private static String mimeTypeOf(ISourceData sourceData) {
        return sourceData.getMimeType();
    }

    private static String encodeTypeOf(ISourceData sourceData) {
        return sourceData.getEncodeType();
    }

    private static Map<String, String> headersOf(ISourceData sourceData) {
        return sourceData.getHeaders();
    }

    public static WebResourceResponse toWebResourceResponse(ISourceData sourceData) {
        if (sourceData != null) {
            if (TTPreload.debug) {
                Log.d("TTPreload_util", "缓存返回=" + sourceData.getKey().toString());
            }
        } else {
            if (TTPreload.debug) {
                Log.d("TTPreload_util", "source data is null when response");
            }
            return null;
        }
        // API 21 and above can carry a status code, reason phrase and response headers, so the
        // cached headers are passed with a fixed 200 OK; older versions get only mime type,
        // encoding and body.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new WebResourceResponse(mimeTypeOf(sourceData),
                    encodeTypeOf(sourceData), 200, "OK",
                    headersOf(sourceData), toInputStream(sourceData));
        } else {
            return new WebResourceResponse(mimeTypeOf(sourceData), encodeTypeOf(sourceData), toInputStream(sourceData));
        }
    }

    public static InputStream stringToStream(String string) {
        InputStream is = null;
        // Null or empty input returns null rather than an empty stream, which CacheJob checks in
        // order to skip an entry.
        if (TextUtils.isEmpty(string)) return is;
        try {
            // StandardCharsets exists only from API 19, so older devices use the charset-name
            // overload.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                is = new ByteArrayInputStream(string.getBytes("UTF-8"));
            } else {
                is = new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return is;
    }

    @Nullable
    public static SourceData getValidSource(CacheStore store, Key key) {
        if (store != null && key != null) {
            SourceData sourceData = store.getData(key);
            if (sourceData != null) {
                Map<String, String> headers = sourceData.getHeaders();
                try {
                    // A missing or non-numeric header makes Long.valueOf throw, and the catch
                    // turns that into null without removing the entry.
                    long fetch_time = Long.valueOf(headers.get("fetch_time"));
                    long fetch_cache_time = Long.valueOf(headers.get("fetch_cache_time"));
                    // An entry is valid when fetch_cache_time is -1 (no expiry) or when its age
                    // does not exceed it: fetched at 1000 with 500 allowed, a read at 1400 returns
                    // the data, while at 1600 the entry is removed and null is returned.
                    if (fetch_cache_time == -1) {
                        return sourceData;
                    } else if (System.currentTimeMillis() - fetch_time <= fetch_cache_time) {
                        return sourceData;
                    } else {
                        //说明获取到的数据是需要删除的
                        closeQuietly(sourceData);
                        store.removeData(key);
                    }
                } catch (Exception e) {
                    return null;
                }
            } else {
                return sourceData;
            }
        }
        return null;
    }

    public static void logDebug(String tag, String content) {
        if (!TTPreload.debug) {
            return;
        }
        if (tag == null || "".equals(tag)) {
            tag = "defaultTag";
        }
        if (content == null || "".equals(content)) {
            content = "defaultMessage";
        }
        Logger.setLevel(Log.VERBOSE);
        Logger.log(tag, content);
    }


    /**
     * @param business 业务名
     * @param tag      数据的tag
     * @param key      数据的key
     * @return 组合出来的key
     */
    public static String buildKey(String business, String tag, String key) {
        // Fields are joined with "$$$": buildKey("news", "tpl", "a1") gives "news$$$tpl$$$a1"; a
        // null tag becomes the literal text "null" through String.format.
        String separator = "$$$";
        return String.format("%s" + separator + "%s" + separator + "%s", business, tag, key);
    }


    public static String[] splitKey(String realKey) {
        if (realKey == null || "".equals(realKey)) {
            return null;
        }
        // The regex escapes each '$'. String.split drops trailing empty parts, so a key built with
        // an empty last field yields two parts, and any field containing "$$$" yields more than
        // three.
        return realKey.split("\\$\\$\\$");
    }

    /**
     * 正则表达式,用于匹配MIME类型
     */
    private final static Pattern CONTENT_TYPE_PATTERN =
            Pattern.compile("([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)/([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)");
    /**
     * 正则表达式,用于匹配charset
     */
    private final static Pattern PARAM_PATTERN =
            Pattern.compile(";\\s*(?:([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)="
                    + "(?:([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)|\"([^\"]*)\"))?");

    /** 用于生成MediaType */
    @Nullable
    public static MediaType parseMediaType(String mediaType) {
        Matcher typeMatcher = CONTENT_TYPE_PATTERN.matcher(mediaType);
        // lookingAt anchors at the start but allows trailing text, which the parameter loop then
        // scans.
        if (!typeMatcher.lookingAt()) {
            return null;
        }
        String type = typeMatcher.group(1).toLowerCase(Locale.US);
        String subtype = typeMatcher.group(2).toLowerCase(Locale.US);

        String charset = null;
        Matcher paramMatcher = PARAM_PATTERN.matcher(mediaType);
        // Each pass matches one ';'-led parameter starting where the last match ended, and input
        // that no longer matches stops the scan. For example, "Text/HTML; charset='utf-8'" gives
        // type text, subtype html and charset utf-8 once the quotes are stripped.
        for (int s = typeMatcher.end(); s < mediaType.length(); s = paramMatcher.end()) {
            paramMatcher.region(s, mediaType.length());
            if (!paramMatcher.lookingAt()) {
                break;
            }

            String name = paramMatcher.group(1);
            if (name == null || !name.equalsIgnoreCase("charset")) {
                continue;
            }

            String charsetParameter;
            String token = paramMatcher.group(2);
            if (token != null) {
                // Single quotes are stripped only when something lies between them; the token "''"
                // is kept as it is.
                charsetParameter = (token.startsWith("'") && token.endsWith("'") && token.length() > 2)
                        ? token.substring(1, token.length() - 1) : token;
            } else {
                charsetParameter = paramMatcher.group(3);
            }

            // A second charset that differs from the first ends the scan, keeping the first value.
            if (charset != null && !charsetParameter.equalsIgnoreCase(charset)) {
                break;
            }

            charset = charsetParameter;
        }
        StringBuilder sb = new StringBuilder(type);
        sb.append("/").append(subtype);
        if (!TextUtils.isEmpty(charset)) {
            sb.append(";charset=").append(charset);
        }
        // The result is rebuilt as lowercase type/subtype plus an optional charset, so every other
        // parameter is dropped before OkHttp parses it.
        return MediaType.parse(sb.toString());
    }

}
