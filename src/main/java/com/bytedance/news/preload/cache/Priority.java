/*
 * Order of a preload; PreloadTask.computeOrder sums the ordinals of the request's and the task's
 * priority.
 */
package com.bytedance.news.preload.cache;

public enum Priority {
  NORMAL
}
