/*
 * Reports a finished request to its Callback, with the request's key.
 */
package com.bytedance.news.preload.cache;

import com.bytedance.news.preload.cache.api.Callback;

class ActionHelper {
  static void onCacheFinished(BaseRequest request) {
    Callback callback = request.getCallback();
    if (callback != null) {
      callback.onSuccess(String.valueOf(request.getKey()));
    }
  }
}
