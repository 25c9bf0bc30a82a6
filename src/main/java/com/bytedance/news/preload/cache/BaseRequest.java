/*
 * Holds the state a cache request carries from creation through fetching and caching, built either
 * by the nested Builder or by a subclass through the protected constructor. Most fields are fixed
 * at construction; priority, retry count and source data have package-level setters so later
 * stages can change them, as CacheJob does when it sets the retry count to 2 after caching.
 */
package com.bytedance.news.preload.cache;

import com.bytedance.news.preload.cache.api.Callback;
import com.bytedance.news.preload.cache.api.IPreLoadData;
import com.bytedance.news.preload.cache.api.Key;

import java.util.Map;

/**
 * <p>
 * Usage：
 * 缓存请求的基础字段
 *
 */
class BaseRequest {

    /**
     * Identifies the cache entry; CacheJob casts it to StringCacheKey when a PreloadRequest has a
     * parser.
     */
    private Key key;
    /**
     * CacheJob writes this to the fetch_url header, and for parsed requests also stores the string
     * itself as the body under the request's key.
     */
    private String sourceUrl;
    private String templateTag;
    private Priority priority;
    private Map<String, String> headers;
    private Callback callback;
    private IPreLoadData preLoadData;
    /**
     * Copied into the stored entry's fetch_cache_time header; -1 disables expiry, otherwise it is
     * the maximum age in milliseconds checked on read.
     */
    private long fetchCacheTime;
    private String fetchTag;
    /**
     * Neither Builder sets this, so it starts at 0 until setRetryCount runs.
     */
    private int retryCount;
    /**
     * Filled after construction through setSourceData; CacheJob reads it as the payload to store.
     */
    private SourceData sourceData;
    private String fileName;
    private Fetcher fetcher;
    /**
     * Sent as the fetch's User-Agent and stored with the cached entry.
     */
    private String userAgent;

    public Fetcher getFetcher() {
        return fetcher;
    }

    static Builder newBuilder() {
        return new Builder();
    }

    /**
     * This Builder has no setters for retryCount or sourceData, so build() always passes 0 and
     * null for them.
     */
    static public final class Builder {
        private Key key;
        private String sourceUrl;
        private String templateTag;
        private Priority priority;
        private Map<String, String> headers;
        private Callback callback;
        private IPreLoadData preLoadData;
        private long fetchCacheTime;
        private String fetchTag;
        private int retryCount;
        private SourceData sourceData;
        private String fileName;
        private Fetcher fetcher;
        private String userAgent;

        private Builder() {
        }

        public Builder setKey(Key key) {
            this.key = key;
            return this;
        }

        public Builder setUrl(String sourceUrl) {
            this.sourceUrl = sourceUrl;
            return this;
        }

        public Builder setTemplateTag(String templateTag) {
            this.templateTag = templateTag;
            return this;
        }

        public Builder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setPreLoadData(IPreLoadData preLoadData) {
            this.preLoadData = preLoadData;
            return this;
        }

        public Builder setCacheTime(long fetchCacheTime) {
            this.fetchCacheTime = fetchCacheTime;
            return this;
        }

        public Builder setTag(String fetchTag) {
            this.fetchTag = fetchTag;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setFetcher(Fetcher fetcher) {
            this.fetcher = fetcher;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * Nothing downstream reads the resource type, so it is not kept.
         */
        public Builder setResType(String resType) {
            return this;
        }

        public BaseRequest build() {
            // Arguments follow the protected constructor's order, which PreloadRequest's
            // constructor also depends on.
            return new BaseRequest(key, sourceUrl, templateTag, priority, headers, callback, preLoadData, fetchCacheTime, fetchTag, retryCount, sourceData, fileName, fetcher, userAgent);
        }
    }

    /**
     * Protected so subclasses such as PreloadRequest can supply every field themselves; values are
     * stored by reference, including the headers map.
     */
    protected BaseRequest(
            Key key,
            String sourceUrl,
            String templateTag,
            Priority priority,
            Map<String, String> headers,
            Callback callback,
            IPreLoadData preLoadData,
            long fetchCacheTime,
            String fetchTag,
            int retryCount,
            SourceData sourceData,
            String fileName,
            Fetcher fetcher,
            String userAgent
    ) {
        this.key = key;
        this.sourceUrl = sourceUrl;
        this.templateTag = templateTag;
        this.priority = priority;
        this.headers = headers;
        this.callback = callback;
        this.preLoadData = preLoadData;
        this.fetchCacheTime = fetchCacheTime;
        this.fetchTag = fetchTag;
        this.retryCount = retryCount;
        this.sourceData = sourceData;
        this.fileName = fileName;
        this.fetcher = fetcher;
        this.userAgent = userAgent;
    }


    Key getKey() {
        return key;
    }

    Priority getPriority() {
        return priority;
    }

    String getSourceUrl() {
        return sourceUrl;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    Callback getCallback() {
        return callback;
    }

    IPreLoadData getPreLoadData() {
        return preLoadData;
    }

    String getTemplateTag() {
        return templateTag;
    }

    long getFetchCacheTime() {
        return fetchCacheTime;
    }

    String getFetchTag() {
        return fetchTag;
    }

    int getRetryCount() {
        return retryCount;
    }

    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    SourceData getSourceData() {
        return sourceData;
    }

    void setSourceData(SourceData sourceData) {
        this.sourceData = sourceData;
    }

    String getUserAgent() {
        return userAgent;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Package-level setter so priority can change after the request is created.
     */
    void setPriority(Priority priority) {
        this.priority = priority;
    }
}
