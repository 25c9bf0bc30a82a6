/*
 * Entry point for preloading web resources into a local cache and reading them back. setConfig
 * stores a config once; getInstance lazily turns it into a singleton. The constructor fills each
 * missing setting with a default, then builds a PreloadManager, a storage module and a business
 * cache around the same cache and executor. Builder gathers one request's options and hands a
 * BaseRequest to preload or preloadData. Those check the strategy, the open flag and the URL
 * filters before passing the request to the loader. getSource reads a valid cached entry for a URL
 * back, under the same flag and filters.
 */
package com.bytedance.news.preload.cache;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.bytedance.news.preload.cache.api.Callback;
import com.bytedance.news.preload.cache.api.DataParser;
import com.bytedance.news.preload.cache.api.IBusinessCache;
import com.bytedance.news.preload.cache.api.IPreLoadData;
import com.bytedance.news.preload.cache.api.ISourceData;
import com.bytedance.news.preload.cache.api.ITTStorageModule;
import com.bytedance.news.preload.cache.api.RequestCacheValidator;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * web离线预加载，离线缓存框架
 */

public class TTPreload {
  /**
   * volatile, so a setUserAgent call on one thread is seen by Builder.preload running on another.
   */
  private volatile String userAgent;
  private boolean queueTask;
  private CacheStore cache;
  private PreloadManager loader;
  private Fetcher fetcher;
  /**
   * Host substrings to allow; a null or empty list lets every host through in isAllowedUri.
   */
  private List<String> hostFilters;
  /**
   * Matched by substring against the URI scheme, through containsAnyHost.
   */
  private List<String> allowedSchemes = Arrays.asList("http", "https");
  private Context context;
  /**
   * Starts as the strategy's usePreload answer, or false without a strategy;
   * isOpenPreload(boolean) can change it at run time.
   */
  private boolean openPreload;
  private IStrategy strategy;
  private ExecutorService executor;
  private FetcherResultCallback fetcherResultCallback;

  private ITTStorageModule storageModule;
  private IBusinessCache businessCache;

  public FetcherResultCallback getFetcherResultCallback() {
    return fetcherResultCallback;
  }

  public static TTPreLoadConfig getConfig() {
    return config;
  }

  /**
   * The request is keyed by the URL so the loader can match it; an empty URL is ignored.
   */
  public void cancel(String url) {
    if (TextUtils.isEmpty(url)) {
      return;
    }
    UrlCacheKey key = new UrlCacheKey(url);
    loader.cancel(BaseRequest.newBuilder()
        .setUrl(url).setKey(key).build()
    );
  }

  /**
   * Passes a request built with no URL or key set, unlike cancel(String).
   */
  public void cancelAll() {
    loader.cancel(BaseRequest.newBuilder().build());
  }

  /**
   * Works only when the executor is a PreloadExecutorService, as the default one is; otherwise it
   * throws in debug mode and silently returns in release.
   */
  public void pause() {
    if (!(executor instanceof PreloadExecutorService)) {
      if (debug) {
        throw new IllegalArgumentException("unavailable call, config ExecutorService isn't instanceof PreloadExecutorService");
      } else {
        return;
      }
    }
    ((PreloadExecutorService) executor).pause();
  }

  public void resume() {
    if (!(executor instanceof PreloadExecutorService)) {
      if (debug) {
        throw new IllegalArgumentException("unavailable call, config ExecutorService isn't instanceof PreloadExecutorService");
      } else {
        return;
      }
    }
    ((PreloadExecutorService) executor).resume();
  }

  //清除具体某个Url的缓存
  public void clearCache(String url) {
    if (TextUtils.isEmpty(url)) {
      return;
    }
    UrlCacheKey key = new UrlCacheKey(url);
    // Wraps the URL key in a request whose cache options carry this instance's cache store.
    loader.clearCache(PreloadRequest.newPreloadBuilder()
        .setKey(key)
        .setRequestConfig(CacheOptions.newBuilder().
            setType(1).
            setCacheStore(cache).build())
        .build());
  }

  /**
   * 清除所有缓存
   */
  public void clearCache() {
    cache.clearAll();
  }

  public long getTotalCacheSize() {
    return storageModule.getTotalOccupiedSize();
  }

  /**
   * Both are volatile for the double-checked locking in getInstance; setConfig writes config at
   * most once.
   */
  private volatile static TTPreload instance;
  private volatile static TTPreLoadConfig config;

  /**
   * Settings read once by the private constructor, which supplies a default for each null field.
   */
  public static class TTPreLoadConfig {

    private Fetcher fetcher;
    private String userAgent;
    private Context context;
    private HostFilter hostFilters;
    private IStrategy strategy;
    private ExecutorService executorService;
    private CacheStore cache;
    private boolean isQueueTask;
    /**
     * The constructor copies this into the static TTPreload.debug, which turns misuse checks into
     * exceptions.
     */
    private boolean debug = false;
    private FetcherResultCallback fetcherResultCallback;

    public ExecutorService getExecutorService() {
      return executorService;
    }

    public CacheStore getCache() {
      return cache;
    }

    public HostFilter getHostFilters() {
      return hostFilters;
    }

    public Fetcher getFetcher() {
      return fetcher;
    }

    public String getUserAgent() {
      return userAgent;
    }

    public Context getContext() {
      return context;
    }

    public boolean isIsQueueTask() {
      return isQueueTask;
    }

    public boolean isDebug() {
      return debug;
    }

    public TTPreLoadConfig(@NonNull Context context) {
      this.context = context;
    }

    public TTPreLoadConfig setCache(CacheStore cache) {
      this.cache = cache;
      return this;
    }

    public TTPreLoadConfig setExecute(ExecutorService service) {
      executorService = service;
      return this;
    }

    public TTPreLoadConfig setHostFilter(HostFilter hostFilter) {
      this.hostFilters = hostFilter;
      return this;
    }

    public TTPreLoadConfig setFetcherResultCallback(FetcherResultCallback fetcherResultCallback) {
      this.fetcherResultCallback = fetcherResultCallback;
      return this;
    }

    //请求网络时的userAgent
    public TTPreLoadConfig setUserAgent(@Nullable String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    public TTPreLoadConfig setFetcher(Fetcher fetcher) {
      this.fetcher = fetcher;
      return this;
    }

    public TTPreLoadConfig setStrategy(IStrategy strategy) {
      this.strategy = strategy;
      return this;
    }

    public TTPreLoadConfig setIsQueueTask(boolean isQueueTask) {
      this.isQueueTask = isQueueTask;
      return this;
    }

    public IStrategy getStrategy() {
      return strategy;
    }

    public TTPreLoadConfig setDebug(boolean debug) {
      this.debug = debug;
      return this;
    }
  }

  /**
   * Static, so Builder and other classes can read it without an instance; it keeps false until the
   * singleton is built.
   */
  static boolean debug = false;

  @VisibleForTesting
  TTPreload() {
  }

  /**
   * Order matters: the cache and executor defaults must exist before PreloadManager, the storage
   * module and the business cache are built from them.
   */
  private TTPreload(TTPreLoadConfig buildConfig) {
    this.context = buildConfig.getContext();
    this.executor = buildConfig.getExecutorService();
    this.cache = buildConfig.getCache();
    this.fetcher = buildConfig.getFetcher();
    this.userAgent = buildConfig.getUserAgent();
    this.strategy = buildConfig.getStrategy();
    debug = buildConfig.isDebug();
    this.queueTask = buildConfig.isIsQueueTask();
    // This one directory backs the default cache store and is also handed to the storage module.
    File cacheRoot = PreloadFiles.getCacheDir(context.getApplicationContext());
    if (cache == null) {
      cache = CacheFactory.create(cacheRoot, PreloadFiles.getCacheSize());
    }
    // This default executor type is the one that pause and resume accept.
    if (executor == null) {
      executor = new PreloadExecutorService();
      ((PreloadExecutorService) executor).setThreadFactory(new PreloadThreadFactory());
    }
    // The filter is reduced to its host list here, once; with no filter, a fresh
    // HostFilterBuilder's hosts are used.
    if (buildConfig.getHostFilters() == null) {
      hostFilters = new HostFilterBuilder().getHosts();
    } else {
      hostFilters = buildConfig.getHostFilters().getHosts();
    }
    if (fetcher == null) {
      fetcher = new HttpFetcher();
    }
    // Used when the config gives no agent or an empty one.
    if (TextUtils.isEmpty(userAgent)) {
      userAgent = "Mozilla/5.0 (Linux; Android 9; MIX 3 Build/PKQ1.180729.001; wv) AppleWebKit/537.36 (KHTML, like Gecko) " +
          "Version/4.0 " +
          "Chrome/68.0.3440.91 Mobile Safari/537.36 JsSdk/2 NewsArticle/7.0.4 NetType/wifi";
    }
    if (strategy == null) {
      openPreload = false;
    } else {
      openPreload = strategy.usePreload();
    }
    this.fetcherResultCallback = buildConfig.fetcherResultCallback;
    loader = new PreloadManager(executor, cache, fetcher, this, queueTask);
    storageModule = new CacheStorageModule(cache, cacheRoot == null ? null : cacheRoot.getAbsolutePath());
    businessCache = new BusinessCacheImpl(loader, cache);
    // Every construction queues a database cleanup under a fixed string key.
    loader.cleanDatabase(PreloadRequest.newPreloadBuilder().
        setKey(new StringCacheKey("clean_database"))
        .build());
  }

  /**
   * Returns null while no config is set, unless debug is on, in which case it throws instead.
   */
  @Nullable
  public static TTPreload getInstance() {
    if (config == null) {
      if (debug) {
        throw new IllegalStateException("TTPreloadConfig is null");
      }
    }
    // The second check inside the lock stops two threads from building two instances; no instance
    // is built while config is null.
    if (instance == null) {
      synchronized (TTPreload.class) {
        if (instance == null && config != null)
          instance = new TTPreload(config);
      }
    }
    return instance;
  }

  /**
   * The first config wins and later calls return quietly. They throw only if debug is on, and
   * debug stays false until an instance exists.
   */
  public static void setConfig(TTPreLoadConfig buildConfig) {
    synchronized (TTPreload.class) {
      if (config != null) {
        if (debug) {
          throw new IllegalStateException("Singleton instance already exists.");
        } else {
          return;
        }
      }
      config = buildConfig;
    }
  }

  public void isOpenPreload(boolean openPreload) {
    this.openPreload = openPreload;
  }

  public boolean isOpenPreload() {
    return openPreload;
  }

  /**
   * 是否允许预加载
   */
  public interface IStrategy {
    boolean usePreload();

    boolean canPreLoad(String url, String templateTag);

    boolean canPreLoad(IPreLoadData data);
  }


  /**
   * A substring match, not equality: host "a.b.com" matches entry "b.com", and scheme "https"
   * matches entry "http". An empty or null value never matches.
   */
  private boolean containsAnyHost(List<String> hosts, String host) {
    if (TextUtils.isEmpty(host)) return false;
    for (String white : hosts) {
      if (host.contains(white)) return true;
    }
    return false;
  }

  /**
   * The scheme is checked first; an empty host list skips the host check entirely.
   */
  boolean isAllowedUri(Uri uri) {
    if (!containsAnyHost(allowedSchemes, uri.getScheme()))
      return false;
    if (hostFilters == null || hostFilters.isEmpty()) return true;
    if (containsAnyHost(hostFilters, uri.getHost()))
      return true;
    return false;
  }

  boolean isAllowedUrl(String url) {
    return isAllowedUri(Uri.parse(url));
  }

  //获取请求数据
  public SourceData getSource(String url) {
    // Returns null for an empty URL, while preloading is off, or for a disallowed URL; otherwise
    // it returns CacheUtils.getValidSource for the URL key.
    if (TextUtils.isEmpty(url)) {
      Log.e("TTPreload", "getSource empty url");
      return null;
    }
    if (openPreload) {
      if (debug) {
        Log.d("TTPreload", "请求preload_cache===" + url);
      }
      if (isAllowedUrl(url)) {
        UrlCacheKey cacheKey = new UrlCacheKey(url);
        return CacheUtils.getValidSource(cache, cacheKey);
      }
    }
    return null;
  }

  public IBusinessCache getBusinessCache() {
    return businessCache;
  }

  public InputStream getInputStream(@NonNull ISourceData sourceData) {
    return CacheUtils.toInputStream(sourceData);
  }

  public WebResourceResponse newResponse(@NonNull ISourceData sourceData) {
    return CacheUtils.toWebResourceResponse(sourceData);
  }

  /**
   * Clears only the template cache; entries in the preload cache store are left alone.
   */
  public void release() {
    TemplateCache.getInstance(context).clear();
  }

  /**
   * Checks run in order: missing URL or fetch tag, strategy veto, open flag, then URL filter. Only
   * a request that passes all four reaches loader.preload.
   */
  void preload(BaseRequest request) {
    if (request == null || TextUtils.isEmpty(request.getSourceUrl()) || TextUtils.isEmpty(request.getFetchTag())) {
      Log.e("TTPreload", "load empty url or tag");
      return;
    }
    if (strategy != null && !strategy.canPreLoad(request.getSourceUrl(), request.getTemplateTag())) {
      return;
    }
    if (openPreload) {
      if (isAllowedUrl(request.getSourceUrl())) {
        if (debug) {
          Log.e("TTPreload", "注册=" + request.getSourceUrl());
        }
        if (loader != null) {
          loader.preload(request);
        }
      } else if (debug) {
        Log.d("TTPreload", "不支持注册=" + request.getSourceUrl());
      }
    } else if (debug) {
      Log.d("TTPreload", "没有打开TTPreload");
    }
  }

  /**
   * Same as preload but for data requests: there is no URL filter, and the strategy is asked
   * about the IPreLoadData itself.
   */
  void preloadData(BaseRequest request) {
    if (request == null || request.getPreLoadData() == null || TextUtils.isEmpty(request.getFetchTag())) {
      Log.e("TTPreload", "load empty data or tag");
      return;
    }
    if (strategy != null && !strategy.canPreLoad(request.getPreLoadData())) {
      return;
    }
    if (openPreload) {
      if (loader != null) {
        loader.preloadData(request);
      }
    } else if (debug) {
      Log.d("TTPreload", "没有打开TTPreload");
    }
  }

  public String getUserAgent() {
    return userAgent;
  }

  //请求网络时的userAgent
  public void setUserAgent(String ua) {
    userAgent = ua;
  }

  Context getContext() {
    return context;
  }

  /**
   * Gathers one request's options; a Builder made from a URL goes through preload, one made from
   * IPreLoadData through preloadData.
   */
  public static class Builder {
    private String tag;
    private String url;
    private IPreLoadData preLoadData;
    private String resType;
    private Priority priority;
    private Map<String, String> headers;
    private Callback callback;
    private long cacheTimeMs;
    private RequestCacheValidator cacheValidator;
    private String requestUserAgent = null;
    private Fetcher fetcher;//该请求单独使用的fetcher

    public Builder(@NonNull String url) {
      this.url = url;
    }

    public Builder(@NonNull IPreLoadData data) {
      this.preLoadData = data;
    }

    //设置请求缓存校验策略
    public Builder setRequestCacheValidater(RequestCacheValidator cacheValidator) {
      this.cacheValidator = cacheValidator;
      return this;
    }

    //设置预加载优先级
    public Builder setPriority(Priority priority) {
      this.priority = priority;
      return this;
    }

    //设置预加载标识，为空时使用"NoTag"
    public Builder setTag(@NonNull String tag) {
      this.tag = tag;
      return this;
    }

    //设置预加载头
    public Builder setHeaders(@NonNull Map<String, String> headers) {
      this.headers = headers;
      return this;
    }

    //设置该请求的User Agent
    public Builder setRequestUserAgent(String requestUserAgent) {
      this.requestUserAgent = requestUserAgent;
      return this;
    }

    //设置缓存时长（毫秒）
    public Builder setCacheTimeMs(long time) {
      this.cacheTimeMs = time;
      return this;
    }

    //设置预加载资源类型
    public Builder setResType(final String resType) {
      this.resType = resType;
      return this;
    }

    //设置结果回调
    public Builder setCallback(Callback callback) {
      this.callback = callback;
      return this;
    }

    public Builder fetcher(Fetcher fetcher) {
      this.fetcher = fetcher;
      return this;
    }

    //开始预加载
    public void preload() {
      // Defaults fill in only here: tag "NoTag", NORMAL priority, and, when no time or 0 was set,
      // 604800000 ms, which is seven days.
      if (TextUtils.isEmpty(tag)) {
        tag = "NoTag";
      }
      if (priority == null) {
        priority = Priority.NORMAL;
      }
      if (cacheTimeMs == 0) {
        cacheTimeMs = 604800000L;
      }
      // The request's own agent wins; otherwise the instance's current agent is read at the moment
      // preload runs.
      String requestUA = requestUserAgent;
      if (TextUtils.isEmpty(requestUserAgent) && TTPreload.getInstance() != null) {
        requestUA = TTPreload.getInstance().getUserAgent();
      }
      if (preLoadData != null) {
        BaseRequest request = BaseRequest.newBuilder()
            .setTag(tag).
                setCallback(callback).
                setHeaders(headers).
                setPreLoadData(preLoadData).
                setCacheTime(cacheTimeMs).
                setPriority(priority).
                setUserAgent(requestUA).setFetcher(fetcher).build();
        // getInstance returns null when no config was set (outside debug), and then the request is
        // dropped.
        if (TTPreload.getInstance() != null)
          TTPreload.getInstance().preloadData(request);
      } else {
        BaseRequest request = BaseRequest.newBuilder()
            .setKey(new UrlCacheKey(url))
            .setTag(tag)
            .setUrl(url)
            .setHeaders(headers)
            .setResType(resType)
            .setPriority(priority)
            .setCallback(callback)
            .setCacheTime(cacheTimeMs)
            .setUserAgent(requestUA).setFetcher(fetcher).build();
        if (TTPreload.getInstance() != null)
          TTPreload.getInstance().preload(request);
      }
    }

    /**
     * Needs a template id, key, parser and URL, and aborts if any is missing. The cache key is the
     * given string, not the URL. Unlike preload, no default cache time is applied here, so an
     * unset time stays 0.
     */
    public void templatePreload(String templateId, String key, DataParser dataParser) {
      if (TextUtils.isEmpty(templateId) || TextUtils.isEmpty(key) || dataParser == null || TextUtils.isEmpty(url)) {
        if (debug) {
          Log.w("TTPreload", "TextUtils.isEmpty(templateId) || TextUtils.isEmpty(requestKey) || dataParser == null || TextUtils.isEmpty(mUrl),直接返回了不走预加载");
        }
        return;
      }
      if (TextUtils.isEmpty(tag)) {
        tag = "NoTag";
      }
      if (priority == null) {
        priority = Priority.NORMAL;
      }
      String requestUA = requestUserAgent;
      if (TextUtils.isEmpty(requestUserAgent) && TTPreload.getInstance() != null) {
        requestUA = TTPreload.getInstance().getUserAgent();
      }
      BaseRequest request = PreloadRequest.newPreloadBuilder()
          .setKey(new StringCacheKey(key))
          .setTag(tag)
          .setUrl(url)
          .setUserAgent(requestUA)
          .setResType(resType)
          .setPriority(priority)
          .setHeaders(headers)
          .setCallback(callback)
          .setCacheTime(cacheTimeMs)
          .setCacheValidator(cacheValidator)
          .setDataParser(dataParser)
          .setTemplateId(templateId).setFetcher(fetcher).build();
      if (TTPreload.getInstance() != null)
        TTPreload.getInstance().preload(request);
    }
  }
}
