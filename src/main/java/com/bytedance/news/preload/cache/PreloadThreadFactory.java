/*
 * Names the default executor's threads and makes them daemons, so they never keep the host's
 * process alive.
 */
package com.bytedance.news.preload.cache;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class PreloadThreadFactory implements ThreadFactory {
  private final AtomicInteger count = new AtomicInteger();

  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, "TTPreload-" + count.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  }
}
