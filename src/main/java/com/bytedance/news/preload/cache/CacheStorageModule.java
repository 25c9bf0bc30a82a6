/*
 * Reports one CacheStore's size to a storage-accounting interface and empties it on request. Every
 * size query reads cache.getTotalSize(), so occupied and clearable sizes always match, and each
 * per-business map has one entry under the constructor's tag.
 */
package com.bytedance.news.preload.cache;

import android.text.TextUtils;

import com.bytedance.news.preload.cache.api.ITTStorageModule;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Usage：
 * 缓存进行业务存储大小的统计，并且提供业务清空机制
 */
class CacheStorageModule implements ITTStorageModule {

    private CacheStore cache;
    private String tag;

    CacheStorageModule(CacheStore cache, String tag) {
        this.cache = cache;
        this.tag = tag;
    }

    @Override
    public long getTotalOccupiedSize() {
        return cache.getTotalSize();
    }

    @Override
    public Map<String, Long> getTotalBusinessSizeAndPath() {
        // A null or empty tag gives null, not an empty map.
        if (TextUtils.isEmpty(tag)) return null;
        Map<String, Long> map = new HashMap<>();
        map.put(tag, cache.getTotalSize());
        return map;
    }

    @Override
    public long getCouldClearedSize() {
        return cache.getTotalSize();
    }

    @Override
    public Map<String, Long> getCouldClearedBusinessSizeAndPath() {
        if (TextUtils.isEmpty(tag)) return null;
        Map<String, Long> map = new HashMap<>();
        map.put(tag, cache.getTotalSize());
        return map;
    }

    @Override
    public long clearStorage() {
        // The size is read before clearAll, so the result is the amount that clearing removed.
        long size = cache.getTotalSize();
        cache.clearAll();
        return size;
    }

    @Override
    public String getModuleTag() {
        return "TTPreload";
    }
}
