/*
 * Covers template preloading, where a DataParser splits a fetched page into named entries under a
 * business and template tag. Each preload writes parsed values readable through IBusinessCache,
 * one database row per entry, and the page URL stored under the request key. The helpers template,
 * rows and store run one template preload and wait for it, read the database rows for a business,
 * and read the private cache field by reflection. The tests then check expiry, deletion by
 * business, tag and name, and the cleanup that a new start runs for expired rows.
 */
package com.bytedance.news.preload.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.news.preload.cache.api.DataParser;
import com.bytedance.news.preload.cache.api.IBusinessCache;
import com.bytedance.news.preload.cache.api.IParsedData;

import org.junit.Test;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Template preload, the business cache, clearing by URL, the expired-template cleanup and release. */
public class TemplateTest extends TestSupport {

  /** Stores the body under "body" and a fixed "extra" entry, all under the tag "tpl". */
  static final DataParser PARSER = response -> {
    // LinkedHashMap keeps the insertion order, "body" then "extra", which the row order checks in
    // the tests depend on.
    Map<String, String> data = new LinkedHashMap<>();
    try {
      data.put("body", read(response.getData()));
    } catch (IOException e) {
      // The lambda cannot throw a checked IOException, so it rethrows it unchecked.
      throw new IllegalStateException(e);
    }
    data.put("extra", "x");
    return new IParsedData() {
      @Override
      public String getTemplateTag() {
        return "tpl";
      }

      @Override
      public Map<String, String> getData() {
        return data;
      }
    };
  };

  /**
   * Fails unless the callback reports exactly one success, and that success is the request key.
   */
  static void template(String url, String business, String key, long cacheTimeMs) throws Exception {
    Result result = new Result(1);
    new TTPreload.Builder(url).setCacheTimeMs(cacheTimeMs).setCallback(result).templatePreload(business, key, PARSER);
    assertEquals(Collections.singletonList(key), result.await().successes);
  }

  static List<TemplateData> rows(String business) {
    // The business name is passed as the template id. The rows come from the TemplateCache built
    // for the running instance's context.
    return TemplateCache.getInstance(TTPreload.getInstance().getContext()).getDao().queryByTemplateId(business);
  }

  static CacheStore store(TTPreload preload) throws Exception {
    // Reads the private cache field of the given instance by reflection.
    return (CacheStore) get(TTPreload.class, preload, "cache");
  }

  @Test
  public void templatePreloadStoresParsedEntriesRowsAndTheUrl() throws Exception {
    TTPreload preload = start(config());
    template(url("/tpl.html"), "news", "page-1", 60_000);

    IBusinessCache cache = preload.getBusinessCache();
    assertEquals(body("/tpl.html"), cache.getSource("news", "tpl", "body"));
    assertEquals("x", cache.getSource("news", "tpl", "extra"));
    // The store keeps the page URL under the request key, and RequestEquality.readString reads it
    // back.
    assertEquals(url("/tpl.html"), RequestEquality.readString(
        store(preload).getData(new StringCacheKey("page-1"))));
    List<TemplateData> rows = rows("news");
    // Two rows are expected, one for each parsed entry ("body" and "extra"), in that order.
    assertEquals(2, rows.size());
    assertEquals("page-1", rows.get(0).getRequestKey());
    assertEquals("tpl", rows.get(0).getTemplateTag());

    // A validator that refuses the entry makes the same preload fetch again.
    Result again = new Result(1);
    new TTPreload.Builder(url("/tpl.html")).setCacheTimeMs(60_000).setRequestCacheValidater(source -> false)
        .setCallback(again).templatePreload("news", "page-1", PARSER);
    again.await();
    // A validator that returns false sends a second request, so the server counts two hits.
    assertEquals(2, hits("/tpl.html"));
  }

  @Test
  public void businessCacheReportsStatesAndDeletesWhatItNames() throws Exception {
    TTPreload preload = start(config());
    template(url("/keep.html"), "news", "keep", 60_000);
    template(url("/gone.html"), "video", "gone", 60_000);
    // A cacheTimeMs of 1 followed by the 20 ms sleep makes the "feed" entries expire.
    template(url("/old.html"), "feed", "old", 1);
    Thread.sleep(20);

    IBusinessCache cache = preload.getBusinessCache();
    SourceWithCacheState got = cache.getSourceWithCacheState("news", "tpl", "extra");
    assertEquals(CacheState.CACHE_GET, got.getCacheState());
    assertEquals("x", got.getSourceResult());
    assertEquals(CacheState.CACHE_NONE, cache.getSourceWithCacheState("news", "tpl", "missing").getCacheState());
    SourceWithCacheState expired = cache.getSourceWithCacheState("feed", "tpl", "body");
    assertEquals(CacheState.CACHE_EXPIRED, expired.getCacheState());
    // An expired entry gives a null result, and its row is not removed by the read.
    assertNull(expired.getSourceResult());
    assertEquals(1, rows("feed").size());

    Result deleted = new Result(1);
    // Deleting with the tag list and the name "body" removes only that entry and the request-key
    // entry. The "extra" row stays, and the callback reports the business name.
    cache.deleteSource("video", Collections.singletonList("tpl"), "body", deleted);
    assertEquals(Collections.singletonList("video"), deleted.await().successes);
    assertNull(cache.getSource("video", "tpl", "body"));
    assertNull(store(preload).getData(new StringCacheKey("gone")));
    assertEquals(1, rows("video").size());
    assertEquals("x", cache.getSource("video", "tpl", "extra"));

    // With null tags, a null name and a null callback, the whole business is deleted, rows
    // included.
    cache.deleteSource("news", null, null, null);
    assertNull(cache.getSource("news", "tpl", "extra"));
    assertTrue(rows("news").isEmpty());
  }

  @Test
  public void clearCacheByUrlRemovesOnlyThatEntry() throws Exception {
    TTPreload preload = start(config());
    // One Result with a count of 2 collects both preloads.
    Result result = new Result(2);
    new TTPreload.Builder(url("/a.html")).setCallback(result).preload();
    new TTPreload.Builder(url("/b.html")).setCallback(result).preload();
    result.await();
    preload.clearCache(url("/a.html"));
    assertNull(preload.getSource(url("/a.html")));
    assertNotNull(preload.getSource(url("/b.html")));
  }

  @Test
  public void startRemovesExpiredTemplatesAndKeepsTheRest() throws Exception {
    start(config());
    template(url("/short.html"), "news", "short", 1);
    template(url("/long.html"), "video", "long", 60_000);
    Thread.sleep(20);

    // The singleton is forgotten as if in a new process, while the template database and the store
    // files stay.
    restart();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // A single-thread executor lets drain wait for the cleanup that start queues.
    TTPreload preload = start(config().setExecute(executor));
    drain(executor);
    CacheStore store = store(preload);
    assertTrue(rows("news").isEmpty());
    assertNull(store.getData(new StringCacheKey("short")));
    // Business entries are stored under CacheUtils.buildKey(business, tag, name).
    assertNull(store.getData(new StringCacheKey(CacheUtils.buildKey("news", "tpl", "body"))));
    assertEquals(2, rows("video").size());
    assertNotNull(store.getData(new StringCacheKey("long")));
    assertEquals(body("/long.html"), preload.getBusinessCache().getSource("video", "tpl", "body"));
    executor.shutdownNow();
  }

  @Test
  public void releaseResetsTheTemplateCacheWhichWorksAgain() throws Exception {
    TTPreload preload = start(config());
    template(url("/r.html"), "news", "r", 60_000);
    TemplateCache before = TemplateCache.getInstance(app);
    preload.release();
    TemplateCache after = TemplateCache.getInstance(app);
    // After release, getInstance is expected to build a new TemplateCache whose database still
    // holds the two "news" rows.
    assertNotSame(before, after);
    assertEquals(2, after.getDao().queryByTemplateId("news").size());
  }
}
