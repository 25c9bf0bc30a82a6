/*
 * A cache key built from a URL with its fragment removed, so URLs that differ only after the last
 * '#' share equality, hash and digest bytes, while toString still returns the full URL.
 */
package com.bytedance.news.preload.cache;

import android.support.annotation.NonNull;

import com.bytedance.news.preload.cache.api.Key;

import java.security.MessageDigest;

/**
 * <p>
 * Usage：
 * 根据url来进行生成key
 */
class UrlCacheKey implements Key {
    private String originalKey;
    private String cacheKey;
    private int hash;
    private volatile byte[] cachedBytes;

    UrlCacheKey(String url) {
        originalKey = url;
        // Cuts at the last '#': "p#a#b" becomes "p#a". A null url throws NullPointerException
        // here.
        if (url.contains("#")) {
            cacheKey = url.substring(0, url.lastIndexOf("#"));
        } else {
            cacheKey = url;
        }
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(getBytes());
    }

    private byte[] getBytes() {
        if (cachedBytes == null) {
            cachedBytes = cacheKey.getBytes(CHARSET);
        }
        return cachedBytes;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UrlCacheKey) {
            UrlCacheKey other = (UrlCacheKey) o;
            return cacheKey.equals(other.cacheKey);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Zero means not yet computed; a cacheKey hashing to 0 is simply recomputed on each call.
        if (hash == 0) {
            hash = cacheKey.hashCode();
        }
        return hash;
    }
    @Override
    public String toString() {
        return originalKey;
    }
}
