/*
 * Runs the preload's work on the executor: a cache check per request, then a fetch and a CacheJob
 * for a missing or invalid entry. Submitted tasks are kept until done, so they can be cancelled by
 * the request's key. It also deletes business entries with their template rows, clears one entry,
 * and queues the expired-template cleanup.
 */
package com.bytedance.news.preload.cache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

class PreloadManager {
  private final ExecutorService executor;
  private final CacheStore cache;
  private final Fetcher fetcher;
  private final TTPreload preload;
  /**
   * When set, each fetch takes the next request from QueueManager rather than the one scheduled.
   */
  private final boolean queueTask;
  private final List<PreloadTask> tasks = new CopyOnWriteArrayList<>();

  PreloadManager(ExecutorService executor, CacheStore cache, Fetcher fetcher, TTPreload preload, boolean queueTask) {
    this.executor = executor;
    this.cache = cache;
    this.fetcher = fetcher;
    this.preload = preload;
    this.queueTask = queueTask;
  }

  void preload(BaseRequest request) {
    submit(new CacheCheckTask(request, this, cache));
  }

  /**
   * Preloads each URL of the request's data as a request of its own, keyed by that URL.
   */
  void preloadData(BaseRequest request) {
    for (String url : request.getPreLoadData().getUrls()) {
      preload(BaseRequest.newBuilder()
          .setKey(new UrlCacheKey(url))
          .setUrl(url)
          .setTag(request.getFetchTag())
          .setHeaders(request.getHeaders())
          .setPriority(request.getPriority())
          .setCallback(request.getCallback())
          .setCacheTime(request.getFetchCacheTime())
          .setUserAgent(request.getUserAgent())
          .setFetcher(request.getFetcher()).build());
    }
  }

  void cleanDatabase(BaseRequest request) {
    submit(new ExpiredTemplateTask(request, this, cache));
  }

  void onCacheHit(BaseRequest request) {
    ActionHelper.onCacheFinished(request);
  }

  /**
   * CacheCheckTask has queued the request; one request leaves the queue for each fetch.
   */
  void scheduleFetch(BaseRequest scheduled) {
    BaseRequest queued = QueueManager.getInstance().dequeue();
    BaseRequest next = queueTask ? queued : scheduled;
    if (next == null) {
      return;
    }
    submit(new PreloadTask(next, this) {
      @Override
      public void run() {
        fetch(request);
      }
    });
  }

  private void fetch(BaseRequest request) {
    Fetcher requestFetcher = request.getFetcher() != null ? request.getFetcher() : fetcher;
    FetcherResultCallback resultCallback = preload.getFetcherResultCallback();
    try {
      request.setSourceData(requestFetcher.fetch(request.getSourceUrl(), request.getHeaders(),
          request.getUserAgent(), request.getKey()));
    } catch (Exception e) {
      String message = "fetch failed: " + request.getSourceUrl() + ", " + e;
      if (resultCallback != null) {
        resultCallback.onFetchResult(request.getSourceUrl(), false, message);
      }
      if (request.getCallback() != null) {
        request.getCallback().onFail(message);
      }
      return;
    }
    if (resultCallback != null) {
      resultCallback.onFetchResult(request.getSourceUrl(), true, null);
    }
    new CacheJob(request, this, cache).run();
  }

  /**
   * Cancels the tasks not yet started for the request's key, or every one when it has no key.
   */
  void cancel(BaseRequest request) {
    for (PreloadTask task : tasks) {
      if (request.getKey() == null || request.getKey().equals(task.request.getKey())) {
        task.cancel();
        tasks.remove(task);
      }
    }
  }

  /**
   * Removes the entries of the business that the request's options name, narrowed by each
   * sub-business as tag and by the key, together with their request keys' entries and template
   * rows, then reports the request finished.
   */
  void delete(BaseRequest request) {
    CacheOptions options = ((PreloadRequest) request).getRequestConfig();
    TemplateCache.TemplateDao dao = TemplateCache.getInstance(preload.getContext()).getDao();
    String business = options.getBusiness();
    String key = options.getKey();
    List<TemplateData> rows = new ArrayList<>();
    if (options.getSubBusiness() == null || options.getSubBusiness().isEmpty()) {
      rows.addAll(TextUtils.isEmpty(key) ? dao.queryByTemplateId(business)
          : dao.queryByTemplateIdAndKey(business, key));
    } else {
      for (String tag : options.getSubBusiness()) {
        rows.addAll(TextUtils.isEmpty(key) ? dao.queryByTemplateIdAndTag(business, tag)
            : dao.queryByTemplateIdTagAndKey(business, tag, key));
      }
    }
    CacheStore store = options.getCacheStore();
    for (TemplateData row : rows) {
      store.removeData(new StringCacheKey(CacheUtils.buildKey(row.getTemplateId(), row.getTemplateTag(), row.getTemplateKey())));
      store.removeData(new StringCacheKey(row.getRequestKey()));
    }
    dao.deleteTemplates(rows);
    ActionHelper.onCacheFinished(request);
  }

  /**
   * Removes the request key's entry from the store its options carry.
   */
  void clearCache(BaseRequest request) {
    ((PreloadRequest) request).getRequestConfig().getCacheStore().removeData(request.getKey());
  }

  private void submit(PreloadTask task) {
    for (PreloadTask done : tasks) {
      if (done.future.isDone()) {
        tasks.remove(done);
      }
    }
    task.future = executor.submit(task);
    tasks.add(task);
  }
}
