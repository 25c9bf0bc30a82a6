/*
 * Exercises the TTPreload singleton and its caches through TestSupport. Each test starts a fresh
 * instance with start(config()), drives preloads against the local server, and checks server hit
 * counts and what the stores hold. The disk-store tests build their own CacheStore instances with
 * CacheFactory under the app's cache directory, after start(config()) has run. Waiting uses Result
 * latches, except in the pause test, which sleeps to give a held preload time to run.
 */
package com.bytedance.news.preload.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bytedance.news.preload.cache.api.ITTStorageModule;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.Buffer;
import okio.Okio;

/** Start, pause and resume, clearing and measuring, and the disk store with its storage module. */
public class StartTest extends TestSupport {

  @Test
  public void getInstanceNeedsAConfigAndKeepsTheFirst() {
    // setUp has cleared both instance and config, so with debug off getInstance is expected to
    // return null, and with debug on to throw IllegalStateException. debug is reset before the
    // next call so that call does not throw.
    assertNull(TTPreload.getInstance());
    TTPreload.debug = true;
    assertThrows(IllegalStateException.class, TTPreload::getInstance);
    TTPreload.debug = false;

    TTPreload.TTPreLoadConfig first = config();
    TTPreload preload = start(first);
    assertNotNull(preload);
    // A second setConfig is expected to be ignored, so the first config and the first instance
    // both stay in place.
    TTPreload.setConfig(config());
    assertSame(first, TTPreload.getConfig());
    assertSame(preload, TTPreload.getInstance());
  }

  @Test
  public void pauseHoldsPreloadsUntilResume() throws Exception {
    TTPreload preload = start(config());
    preload.pause();
    Result result = new Result(1);
    new TTPreload.Builder(url("/paused.html")).setCallback(result).preload();
    // The 300 ms sleep gives a preload that pause failed to hold time to reach the server, so zero
    // hits afterwards shows it was held.
    Thread.sleep(300);
    assertEquals(0, hits("/paused.html"));
    preload.resume();
    result.await();
    assertEquals(1, hits("/paused.html"));
  }

  @Test
  public void pauseNeedsThePreloadExecutor() {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // With a caller-supplied executor and debug on, pause is expected to throw
    // IllegalArgumentException. With debug off, pause and resume are expected to return without
    // throwing.
    TTPreload preload = start(config().setExecute(executor).setDebug(true));
    assertThrows(IllegalArgumentException.class, preload::pause);
    TTPreload.debug = false;
    preload.pause();
    preload.resume();
    // The executor belongs to the test, so the test shuts it down.
    executor.shutdownNow();
  }

  @Test
  public void clearCacheEmptiesTheStoreAndItsSize() throws Exception {
    TTPreload preload = start(config());
    // The same URL is preloaded twice, and only the second callback is awaited before the size is
    // read.
    new TTPreload.Builder(url("/a.html")).setCallback(new Result(1)).preload();
    Result result = new Result(1);
    new TTPreload.Builder(url("/a.html")).setCallback(result).preload();
    result.await();
    long size = preload.getTotalCacheSize();
    // The stored size is expected to exceed the body length, because each entry also carries its
    // headers.
    assertTrue(size > body("/a.html").length());
    preload.clearCache();
    assertEquals(0, preload.getTotalCacheSize());
    assertNull(preload.getSource(url("/a.html")));
  }

  @Test
  public void diskStoreReadsBackAndDropsLeastRecentlyUsed() throws Exception {
    start(config());
    File dir = new File(app.getCacheDir(), "store");
    // The second argument is the store's size limit, in the same unit as getTotalSize, and the
    // single small entry fits within it.
    CacheStore store = CacheFactory.create(dir, 1000);
    StringCacheKey key = new StringCacheKey("k");
    store.putData(key, entry(key, "agent", "hello"));

    SourceData back = store.getData(key);
    assertEquals("text/plain", back.getHeaders().get("Content-Type"));
    assertEquals("agent", back.getRequestUserAgent());
    assertEquals("hello", Okio.buffer(back.getBody()).readUtf8());
    // The returned source is closed before the size is read and the directory is opened again.
    back.close();
    long size = store.getTotalSize();
    // A second store opened on the same directory is expected to report the same total, so the
    // size comes from what is on disk.
    assertEquals(size, CacheFactory.create(dir, 1000).getTotalSize());
    store.removeData(key);
    assertNull(store.getData(key));
    assertEquals(0, store.getTotalSize());

    // Room for two entries: reading k1 makes k2 the least recently used when k3 comes.
    CacheStore small = CacheFactory.create(new File(app.getCacheDir(), "small"), 2 * size);
    StringCacheKey k1 = new StringCacheKey("k1");
    StringCacheKey k2 = new StringCacheKey("k2");
    StringCacheKey k3 = new StringCacheKey("k3");
    small.putData(k1, entry(k1, "agent", "hello"));
    small.putData(k2, entry(k2, "agent", "hello"));
    // Closing the source at once still counts as a read for recency.
    small.getData(k1).close();
    small.putData(k3, entry(k3, "agent", "hello"));
    // Adding k3 is expected to push the total past 2 * size, which evicts k2, the entry not read
    // since it was put.
    assertNull(small.getData(k2));
    assertNotNull(small.getData(k1));
    assertEquals(2 * size, small.getTotalSize());
  }

  @Test
  public void storageModuleMeasuresAndClearsItsStore() throws Exception {
    start(config());
    CacheStore store = CacheFactory.create(new File(app.getCacheDir(), "module"), 1000);
    StringCacheKey key = new StringCacheKey("k");
    // A null user agent is accepted for an entry.
    store.putData(key, entry(key, null, "body"));
    long size = store.getTotalSize();
    ITTStorageModule module = new CacheStorageModule(store, "dir");
    // The path name given to the constructor is the map key, and its value is the store's total
    // size.
    assertEquals(Long.valueOf(size), module.getCouldClearedBusinessSizeAndPath().get("dir"));
    // An empty path name is expected to make getTotalBusinessSizeAndPath return null.
    assertNull(new CacheStorageModule(store, "").getTotalBusinessSizeAndPath());
    // clearStorage is expected to return the freed size, which equals the size read before
    // clearing.
    assertEquals(size, module.clearStorage());
    assertEquals(0, module.getTotalOccupiedSize());
    assertNull(store.getData(key));
  }

  /**
   * Builds an entry from a JSON header string with a Content-Type and a fetch_tag, the body in an
   * okio Buffer, the key, and an agent that may be null.
   */
  private static SourceData entry(StringCacheKey key, String agent, String body) {
    return new SourceData("{\"Content-Type\":\"text/plain\",\"fetch_tag\":\"t\"}", new Buffer().writeUtf8(body), key, agent);
  }
}
