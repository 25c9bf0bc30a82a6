/*
 * The default executor: a small thread pool that pause() stops from starting further tasks until
 * resume(). A task taken while paused waits before it runs, so a task cancelled meanwhile never
 * runs.
 */
package com.bytedance.news.preload.cache;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PreloadExecutorService extends ThreadPoolExecutor {
  private final Object pauseLock = new Object();
  private boolean paused;

  public PreloadExecutorService() {
    super(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  }

  @Override
  protected void beforeExecute(Thread thread, Runnable task) {
    super.beforeExecute(thread, task);
    synchronized (pauseLock) {
      while (paused) {
        try {
          pauseLock.wait();
        } catch (InterruptedException e) {
          thread.interrupt();
          return;
        }
      }
    }
  }

  public void pause() {
    synchronized (pauseLock) {
      paused = true;
    }
  }

  public void resume() {
    synchronized (pauseLock) {
      paused = false;
      pauseLock.notifyAll();
    }
  }
}
