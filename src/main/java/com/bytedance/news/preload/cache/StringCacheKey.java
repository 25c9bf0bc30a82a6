/*
 * A cache key identified only by its string: equality, hash code, toString and the disk-cache
 * digest input all derive from that one value.
 */
package com.bytedance.news.preload.cache;

import android.support.annotation.NonNull;

import com.bytedance.news.preload.cache.api.Key;

import java.security.MessageDigest;

/**
 * <p>
 * Usage：
 * 不关注任何除了key的属性
 */
class StringCacheKey implements Key {
    private final String key;
    private int hash;
    private volatile byte[] cachedBytes;

    StringCacheKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(getBytes());
    }


    private byte[] getBytes() {
        if (cachedBytes == null) {
            // Encoded lazily with the Key interface's CHARSET; concurrent first calls may both
            // encode, but they store equal arrays.
            cachedBytes = key.getBytes(CHARSET);
        }
        return cachedBytes;
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof StringCacheKey) {
            StringCacheKey other = (StringCacheKey) o;
            return key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Zero marks the hash as not yet computed, so a string whose hash is 0 is rehashed on each
        // call, still giving the same result.
        if (hash == 0) {
            hash = key.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        return key;
    }
}
