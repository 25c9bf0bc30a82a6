/*
 * Describes a preload request: the shared BaseRequest fields plus a business name, a DataParser,
 * CacheOptions and a RequestCacheValidator. Instances come only from the nested Builder, whose
 * build() returns the BaseRequest type, so code that needs the extra getters casts back, as
 * CacheJob does after an instanceof check.
 */
package com.bytedance.news.preload.cache;

import com.bytedance.news.preload.cache.api.Callback;
import com.bytedance.news.preload.cache.api.DataParser;
import com.bytedance.news.preload.cache.api.Key;
import com.bytedance.news.preload.cache.api.RequestCacheValidator;

import java.util.Map;

/**
 * <p>
 * Usage：
 * 预加载的请求发起类
 */
class PreloadRequest extends BaseRequest {

    /**
     * CacheJob uses this as the first segment of each composite key it writes, ahead of the
     * template tag and sub-key.
     */
    private String businessName;
    /**
     * When null, CacheJob caches nothing for this request; when set, its parse result decides
     * which entries are stored.
     */
    private DataParser dataParser;
    /**
     * BusinessCacheImpl.deleteSource puts the business, sub-business list, key and target store
     * here for PreloadManager.delete.
     */
    private CacheOptions requestConfig;
    private RequestCacheValidator cacheValidator;

    private PreloadRequest(Builder builder) {
        // preLoadData is always passed as null here, and this Builder never sets retryCount or
        // sourceData, so every new instance starts with retry count 0 and no source data until
        // setRetryCount and setSourceData run.
        super(builder.key, builder.sourceUrl, builder.templateTag, builder.priority, builder.headers, builder.callback, null, builder.fetchCacheTime, builder.fetchTag, builder.retryCount, builder.sourceData, builder.fileName, builder.fetcher, builder.userAgent);
        businessName = builder.businessName;
        dataParser = builder.dataParser;
        requestConfig = builder.requestConfig;
        cacheValidator = builder.cacheValidator;
    }

    static Builder newPreloadBuilder() {
        return new Builder();
    }

    String getBusinessName() {
        return businessName;
    }

    DataParser getDataParser() {
        return dataParser;
    }

    CacheOptions getRequestConfig() {
        return requestConfig;
    }

    RequestCacheValidator getCacheValidator() { return cacheValidator; }


    public final static class Builder {
        private Key key;
        private String sourceUrl;
        private String templateTag;
        private Priority priority;
        private Map<String, String> headers;
        private Callback callback;
        private long fetchCacheTime;
        private String fetchTag;
        private DataParser dataParser;
        private CacheOptions requestConfig;
        private int retryCount;
        private SourceData sourceData;
        private String fileName;
        private Fetcher fetcher;
        private String businessName;
        private RequestCacheValidator cacheValidator;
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

        /**
         * Copied into each stored entry's fetch_cache_time header: -1 means the entry never
         * expires, otherwise it is the allowed age in milliseconds, so 60000 keeps an entry
         * fetched at t=1000 valid until t=61000. Left unset it is 0.
         */
        public Builder setCacheTime(long fetchCacheTime) {
            this.fetchCacheTime = fetchCacheTime;
            return this;
        }

        public Builder setTag(String fetchTag) {
            this.fetchTag = fetchTag;
            return this;
        }

        public Builder setDataParser(DataParser dataParser) {
            this.dataParser = dataParser;
            return this;
        }

        public Builder setRequestConfig(CacheOptions requestConfig) {
            this.requestConfig = requestConfig;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setTemplateId(String businessName) {
            this.businessName = businessName;
            return this;
        }

        public Builder setCacheValidator(RequestCacheValidator cacheValidator) {
            this.cacheValidator = cacheValidator;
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
            return new PreloadRequest(this);
        }
    }


}
