/*
 * Base for runnable preload steps; holds a request, its manager and the Future from submission,
 * which cancel uses without interrupting a running task.
 */
package com.bytedance.news.preload.cache;

import android.support.annotation.NonNull;

import java.util.concurrent.Future;

abstract class PreloadTask implements Runnable {
  @NonNull protected BaseRequest request;
  @NonNull protected PreloadManager loader;
  Future<?> future;
  Priority priority;

  PreloadTask(@NonNull BaseRequest request, @NonNull PreloadManager loader) {
    this.request = request;
    this.loader = loader;
  }

  boolean cancel() {
    return future != null && future.cancel(false);
  }

  void setPriority(Priority priority) {
    this.priority = priority;
  }

  /**
   * Sum of the request's priority ordinal and the task's own, which defaults to NORMAL when unset.
   */
  int computeOrder() {
    if (priority == null)
      priority = Priority.NORMAL;
    return request.getPriority().ordinal() + priority.ordinal();
  }
}
