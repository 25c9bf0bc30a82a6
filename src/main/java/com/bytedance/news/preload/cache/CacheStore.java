/*
 * Abstracts the storage behind the preload cache: entries are read, written and removed by Key,
 * and the whole store can be cleared or measured.
 */
package com.bytedance.news.preload.cache;

import android.support.annotation.Nullable;

import com.bytedance.news.preload.cache.api.Key;

/**
 * <p>
 * Usage：
 * 抽象数据存储点
 *
 */
public interface CacheStore {
    //根据key取回数据
    @Nullable
    SourceData getData(Key key);

    void putData(Key key, SourceData data);

    void removeData(Key key);

    void clearAll();

    long getTotalSize();
}
