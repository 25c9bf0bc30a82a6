/*
 * Serves business-level cache reads and deletes on top of a CacheStore and a PreloadManager. Reads
 * build a composite key from business, tag and key, then fetchSource checks the fetch_time and
 * fetch_cache_time headers; an expired entry is deleted through deleteSource, which hands a
 * PreloadRequest to the manager, and the caller gets no data.
 */
package com.bytedance.news.preload.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bytedance.news.preload.cache.api.Callback;
import com.bytedance.news.preload.cache.api.IBusinessCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okio.Okio;

/**
 * <p>
 * Usage：
 * IBusinessCache Implementation
 */
class BusinessCacheImpl implements IBusinessCache {

    private PreloadManager manager;
    private CacheStore store;

    BusinessCacheImpl(PreloadManager manager, CacheStore store) {
        this.manager = manager;
        this.store = store;
    }

    @Override
    public String getSource(@NonNull String business, @Nullable String tag, @NonNull String key) {
        SourceData sourceData = fetchSource(store, new StringCacheKey(CacheUtils.buildKey(business, tag, key)), null);
        // Null covers a missing entry, an expired one and one whose expiry headers cannot be
        // parsed.
        if (sourceData == null) return null;
        return RequestEquality.readString(sourceData);
    }

    @Override
    public SourceWithCacheState getSourceWithCacheState(@NonNull String business, @Nullable String tag, @NonNull String key) {
        SourceWithCacheState sourceWithCacheState = new SourceWithCacheState();
        SourceData sourceData = fetchSource(store, new StringCacheKey(CacheUtils.buildKey(business, tag, key)), sourceWithCacheState);
        // fetchSource has already set CACHE_NONE or CACHE_EXPIRED; if the headers failed to parse,
        // the state is left as created.
        if (sourceData == null) return sourceWithCacheState; //cache none or expired
        try {
            String sourceResult = Okio.buffer(sourceData.getBody()).readUtf8();
            sourceWithCacheState.setCacheState(CacheState.CACHE_GET);
            sourceWithCacheState.setSourceResult(sourceResult);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The body is closed whether or not reading succeeded; on a read failure this method
            // sets no state.
            sourceData.close();
        }
        return sourceWithCacheState;
    }

    @Override
    public void deleteSource(@NonNull String business, @Nullable List<String> subBusiness, @Nullable String key, @Nullable Callback callback) {
        // Without a manager the delete is skipped and the callback is never invoked.
        if (manager == null) return;
        // The request key is just the business name; what to delete travels in the CacheOptions,
        // together with the store to delete from.
        manager.delete(
                PreloadRequest
                        .newPreloadBuilder()
                        .setCallback(callback)
                        .setKey(new StringCacheKey(business))
                        .setRequestConfig(
                                CacheOptions
                                        .newBuilder()
                                        .setType(0)
                                        .setBusiness(business)
                                        .setSubBusiness(subBusiness)
                                        .setKey(key)
                                        .setCacheStore(store)
                                        .build()
                        )
                        .build()
        );
    }

    private SourceData fetchSource(CacheStore store, StringCacheKey key, @Nullable SourceWithCacheState cacheState) {
        if (store == null || key == null) return null;
        SourceData sourceData = store.getData(key);
        if (sourceData == null && cacheState != null) {
            cacheState.setCacheState(CacheState.CACHE_NONE);
            cacheState.setSourceResult(null);
            return null;
        }
        if (sourceData == null) return null;
        Map<String, String> headers = sourceData.getHeaders();
        try {
            long fetch_time = Long.valueOf(headers.get("fetch_time"));
            long fetch_cache_time = Long.valueOf(headers.get("fetch_cache_time"));
            // -1 means no expiry; otherwise an entry fetched at 1000 with 500 allowed is returned
            // at 1500 but evicted at 1501.
            if (fetch_cache_time == -1) {
                return sourceData;
            } else {
                if (System.currentTimeMillis() - fetch_time <= fetch_cache_time) {
                    return sourceData;
                } else {
                    sourceData.close();
                    evictExpired(key);
                    if (cacheState != null) {
                        cacheState.setCacheState(CacheState.CACHE_EXPIRED);
                        cacheState.setSourceResult(null);
                    }
                    return null;
                }
            }
        } catch (Exception e) {
            // Missing or non-numeric headers make Long.valueOf throw; the entry is then treated as
            // absent and left in the store.
            return null;
        }
    }

    private void evictExpired(StringCacheKey key) {
        String constructKey = key.getKey();
        String[] splitedKeys = CacheUtils.splitKey(constructKey);
        // Only keys that split into exactly three parts are evicted; an empty sub-key leaves two
        // parts after split, so such an entry is not deleted.
        if (splitedKeys == null || splitedKeys.length != 3) return;
        String business = splitedKeys[0];
        String tag = splitedKeys[1];
        String subKey = splitedKeys[2];
        List<String> subBusiness = new ArrayList<>();
        // A key built with a null tag holds the text "null" here, which is passed on as the
        // sub-business.
        if (tag != null) subBusiness.add(tag);
        deleteSource(business, subBusiness, subKey, null);
    }
}
