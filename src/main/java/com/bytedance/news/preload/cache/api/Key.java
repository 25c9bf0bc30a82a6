/*
 * Identity of a cached resource: implementations feed their identifying bytes into a MessageDigest
 * to derive the disk cache key, and must keep equals and hashCode consistent so keys work in
 * hash-based collections.
 */
package com.bytedance.news.preload.cache.api;

import android.support.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface Key {

    String STRING_CHARSET_NAME = "UTF-8";
    Charset CHARSET = Charset.forName(STRING_CHARSET_NAME);

    void updateDiskCacheKey(@NonNull MessageDigest messageDigest);

    /**
     * Returns true if the given object is an equivalent key.
     *
     * @param o Another object.
     */
    @Override
    boolean equals(Object o);

    /**
     * Returns a hashcode consistent with {@link #equals(Object)}.
     */
    @Override
    int hashCode();

}
