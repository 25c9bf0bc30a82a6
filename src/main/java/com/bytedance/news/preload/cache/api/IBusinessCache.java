/*
 * Cache lookup and removal keyed by business, tag and key; lookups return content as a
 * string or with its cache state, and deletion can report through an optional Callback.
 */
package com.bytedance.news.preload.cache.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bytedance.news.preload.cache.SourceWithCacheState;

import java.util.List;

public interface IBusinessCache {

    /**
     * @param business 业务名
     * @param tag      模板标签
     * @param key      资源 key
     */
    String getSource(@NonNull final String business, @Nullable final String tag, @NonNull final String key);

    SourceWithCacheState getSourceWithCacheState(@NonNull final String business, @Nullable final String tag, @NonNull final String key);

    //清空指定业务缓存
    void deleteSource(@NonNull String business, @Nullable List<String> subBusiness, @Nullable String key, @Nullable Callback callback);

}
