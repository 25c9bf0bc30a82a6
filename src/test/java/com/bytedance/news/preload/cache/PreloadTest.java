/*
 * Drives TTPreload through its public builder against the server of TestSupport. Each test starts
 * a preload from a config, then preloads URLs and waits for the callbacks collected by Result, or
 * drains an executor it supplied itself. It then checks success and failure lists, server hit
 * counts, the user agent last seen by the server, and what getSource returns. PreloadMonitor keeps
 * static state, so the monitor test clears what it collected.
 */
package com.bytedance.news.preload.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Preloading a URL or a list, reading it back, gating, the user agent, failures, cancelling and the traffic monitor. */
public class PreloadTest extends TestSupport {

  @Test
  public void preloadFetchesOnceThenHitsTheCache() throws Exception {
    // The second preload finds the stored entry and reports success without fetching, which the
    // single server hit below confirms.
    TTPreload preload = start(config());
    Result first = new Result(1);
    new TTPreload.Builder(url("/a.html")).setTag("news").setCallback(first).preload();
    assertEquals(Collections.singletonList(url("/a.html")), first.await().successes);

    Map<String, String> headers = preload.getSource(url("/a.html")).getHeaders();
    assertEquals(url("/a.html"), headers.get("fetch_url"));
    assertEquals("news", headers.get("fetch_tag"));
    // 604800000 ms is seven days, the cache time stored when the builder is given none.
    assertEquals("604800000", headers.get("fetch_cache_time"));

    Result again = new Result(1);
    new TTPreload.Builder(url("/a.html")).setCallback(again).preload();
    assertEquals(1, again.await().successes.size());
    assertEquals(1, hits("/a.html"));
  }

  @Test
  public void preloadListFetchesEveryUrlThroughTheQueue() throws Exception {
    // In queue mode each fetch takes the next request from the queue, and both URLs of the list
    // still arrive.
    TTPreload preload = start(config().setIsQueueTask(true));
    Result result = new Result(2);
    // A data request expands into one request per URL, each reporting to the same callback, so two
    // successes are expected.
    new TTPreload.Builder(data(Arrays.asList(url("/one.html"), url("/two.css")))).setCallback(result).preload();
    assertEquals(2, result.await().successes.size());
    assertEquals(body("/one.html"), read(preload.getInputStream(preload.getSource(url("/one.html")))));
    assertEquals(body("/two.css"), read(preload.getInputStream(preload.getSource(url("/two.css")))));
  }

  @Test
  public void readBackGivesTheStoredResponseWhileValidAndAllowed() throws Exception {
    TTPreload preload = start(config());
    Result result = new Result(2);
    new TTPreload.Builder(url("/s.css")).setCallback(result).preload();
    // A 1 ms cache time lets this entry expire before the sleep below ends.
    new TTPreload.Builder(url("/short.html")).setCacheTimeMs(1).setCallback(result).preload();
    result.await();

    WebResourceResponse response = preload.newResponse(preload.getSource(url("/s.css")));
    // The MIME type is compared bare, without any charset parameter.
    assertEquals("text/css", response.getMimeType());
    assertEquals("ISO-8859-1", response.getEncoding());
    assertEquals(body("/s.css"), read(response.getData()));

    // 20 ms is well past the 1 ms cache time, so the short entry has expired.
    Thread.sleep(20);
    assertNull(preload.getSource(url("/short.html")));
    assertNull(preload.newResponse(preload.getSource(url("/short.html"))));
    // An empty URL and a non-HTTP scheme both give null rather than an error.
    assertNull(preload.getSource(""));
    assertNull(preload.getSource("ftp://127.0.0.1/s.css"));
    // Closing preload hides even a valid entry, and reopening it shows the entry again.
    preload.isOpenPreload(false);
    assertNull(preload.getSource(url("/s.css")));
    preload.isOpenPreload(true);
    assertNotNull(preload.getSource(url("/s.css")));
  }

  @Test
  public void strategyAndHostFilterStopFetchesAndTheAgentReachesTheServer() throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    TTPreload preload = start(config().setExecute(executor).setUserAgent("instance-agent")
        .setHostFilter(() -> Collections.singletonList("127.0.0.1")));
    new TTPreload.Builder(url("/other.html").replace("127.0.0.1", "localhost")).preload();
    // Preload is closed only around the next call, which is refused when it is made; reopening
    // afterwards does not bring that request back.
    preload.isOpenPreload(false);
    new TTPreload.Builder(url("/closed.html")).preload();
    preload.isOpenPreload(true);
    drain(executor);
    assertEquals(0, hits("/other.html") + hits("/closed.html"));

    new TTPreload.Builder(url("/default.html")).preload();
    // Drained twice: the first pass runs the cache check, which submits the fetch that the second
    // pass runs.
    drain(executor);
    drain(executor);
    assertEquals("instance-agent", lastUserAgent);
    // A per-request agent overrides the agent set in the config, and it is stored with the entry.
    new TTPreload.Builder(url("/own.html")).setRequestUserAgent("request-agent").preload();
    drain(executor);
    drain(executor);
    assertEquals("request-agent", lastUserAgent);
    assertEquals("request-agent", preload.getSource(url("/own.html")).getRequestUserAgent());
    executor.shutdownNow();
  }

  @Test
  public void strategyRefusalStopsTheFetch() throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // With this strategy refusing, neither the single URL nor the one-URL list is fetched.
    start(new TTPreload.TTPreLoadConfig(app).setStrategy(new Strategy(false)).setExecute(executor));
    new TTPreload.Builder(url("/no.html")).preload();
    new TTPreload.Builder(data(Collections.singletonList(url("/no.css")))).preload();
    drain(executor);
    assertEquals(0, hits("/no.html") + hits("/no.css"));
    executor.shutdownNow();
  }

  @Test
  public void failedFetchCallsOnFailAndStoresNothing() throws Exception {
    TTPreload preload = start(config());
    int closedPort;
    // Binding and then closing a socket on port 0 gives a port with nothing listening, so the
    // connection is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String unreachable = "http://127.0.0.1:" + closedPort + "/x.html";
    Result result = new Result(2);
    // Each failure reaches onFail, and neither failed URL leaves anything in the cache.
    new TTPreload.Builder(url("/err.html")).setCallback(result).preload();
    new TTPreload.Builder(unreachable).setCallback(result).preload();
    assertEquals(2, result.await().failures.size());
    assertNull(preload.getSource(url("/err.html")));
    assertNull(preload.getSource(unreachable));
  }

  @Test
  public void cancelStopsQueuedPreloads() throws Exception {
    TTPreload preload = start(config());
    // While paused, tasks wait in the executor, so cancel can still stop the task for
    // /cancelled.html before it runs.
    preload.pause();
    new TTPreload.Builder(url("/cancelled.html")).preload();
    Result kept = new Result(1);
    new TTPreload.Builder(url("/kept.html")).setCallback(kept).preload();
    preload.cancel(url("/cancelled.html"));
    preload.resume();
    kept.await();

    preload.pause();
    new TTPreload.Builder(url("/all1.html")).preload();
    new TTPreload.Builder(url("/all2.html")).preload();
    // cancelAll drops both pending preloads; the later /after.html shows the executor still runs
    // new work.
    preload.cancelAll();
    preload.resume();
    Result after = new Result(1);
    new TTPreload.Builder(url("/after.html")).setCallback(after).preload();
    // Waiting for a later preload gives any surviving earlier task its chance to run before the
    // hit counts are read.
    after.await();
    assertEquals(0, hits("/cancelled.html") + hits("/all1.html") + hits("/all2.html"));
    assertEquals(1, hits("/kept.html"));
  }

  @Test
  public void monitorCountsWifiBytesPerTag() throws Exception {
    ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    // The active network becomes a connected WiFi, so the bytes should land in the second slot of
    // the pair.
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    start(config());
    // Collection is switched on before the preload, so the bytes of this fetch are recorded.
    PreloadMonitor.collectPreloadInfo();
    Result result = new Result(1);
    new TTPreload.Builder(url("/m.html")).setTag("feed").setCallback(result).preload();
    result.await();
    Pair<Long, Long> info = PreloadMonitor.getCollectPreloadInfo().get("feed");
    // The first slot holds non-WiFi bytes and the second WiFi bytes, which here equal the body
    // length of the single fetch.
    assertEquals(Long.valueOf(0), info.first);
    assertEquals(Long.valueOf(body("/m.html").length()), info.second);
    PreloadMonitor.clearCollectPreloadInfo();
    assertTrue(PreloadMonitor.getCollectPreloadInfo().isEmpty());

    // setFromCache marks a URL and finish clears that mark.
    PreloadMonitor.setFromCache(url("/m.html"));
    assertTrue(PreloadMonitor.isFromCache(url("/m.html")));
    PreloadMonitor.finish(url("/m.html"));
    assertFalse(PreloadMonitor.isFromCache(url("/m.html")));
  }
}
