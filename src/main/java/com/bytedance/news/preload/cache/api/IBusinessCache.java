/*
 * Cache lookup and removal keyed by URI and grouped by module name; lookups return content as a
 * string or with its cache state, and deletion can report through an optional Callback.
 */
package com.bytedance.news.preload.cache.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bytedance.news.preload.cache.SourceWithCacheState;

import java.util.List;

public interface IBusinessCache {

    /**
     * @param key   uri
     * @param type  资源类型，如 html css js
     */
    String getSource(@NonNull final String key, @Nullable final String type, @NonNull final String module);

    SourceWithCacheState getSourceWithCacheState(@NonNull final String key, @Nullable final String type, @NonNull final String module);

    //清空指定业务缓存
    void deleteSource(@NonNull String module, @Nullable List<String> keys, @Nullable String tag, @Nullable Callback tCallBack);

}
