/*
 * Reports the result of a cache operation, passing a key on success or a message on failure.
 */
package com.bytedance.news.preload.cache.api;

public interface Callback {

    void onSuccess(String key);

    void onFail(String msg);

}
