package com.bytedance.news.preload.cache;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.news.preload.cache.api.Callback;
import com.bytedance.news.preload.cache.api.IPreLoadData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the tests: a fresh TTPreload for each test, a local HTTP server on 127.0.0.1 that counts
 * the requests to each path and keeps the last User-Agent, and a Callback that can be waited on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
  Application app;
  HttpServer server;
  /**
   * The server thread writes these counts, keyed by request path, and the test thread reads them.
   */
  final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
  /**
   * volatile because the server thread writes the value and the test thread reads it.
   */
  volatile String lastUserAgent;

  @Before
  public void setUpSupport() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Clears any singleton left from an earlier test before this test starts.
    restart();
    set(TemplateDbHelper.class, null, "instance", null);
    // Port 0 binds a free port, which url() reads back. A backlog of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // /err answers 500, *.css is ISO-8859-1 CSS, anything else UTF-8 HTML naming its path.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
      lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
      boolean css = path.endsWith(".css");
      exchange.getResponseHeaders().add("Content-Type", css ? "text/css; charset=iso-8859-1" : "text/html; charset=utf-8");
      // The body is always encoded as UTF-8. The CSS body is plain ASCII, so its bytes are the
      // same under ISO-8859-1.
      byte[] body = body(path).getBytes(StandardCharsets.UTF_8);
      // Paths starting with /err get status 500 but still a full body. The length passed is the
      // exact byte count.
      exchange.sendResponseHeaders(path.startsWith("/err") ? 500 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void tearDownSupport() throws Exception {
    // A delay of 0 stops the server without waiting for open exchanges.
    server.stop(0);
    restart();
  }

  static String body(String path) {
    // For example, "/a.html" gives "<p>/a.html</p>", and any ".css" path gives the same
    // stylesheet.
    return path.endsWith(".css") ? "body{color:red}" : "<p>" + path + "</p>";
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  int hits(String path) {
    AtomicInteger count = hits.get(path);
    // A path never requested gives 0.
    return count == null ? 0 : count.get();
  }

  /** A config whose strategy allows every preload. */
  TTPreload.TTPreLoadConfig config() {
    return new TTPreload.TTPreLoadConfig(app).setStrategy(new Strategy(true));
  }

  static TTPreload start(TTPreload.TTPreLoadConfig config) {
    // The instance is built from the config by the first getInstance call.
    TTPreload.setConfig(config);
    return TTPreload.getInstance();
  }

  /** Forgets the singleton as a new process would, stopping its executor; the database stays. */
  static void restart() throws Exception {
    // A null target reads the static field.
    TTPreload old = (TTPreload) get(TTPreload.class, null, "instance");
    if (old != null) {
      ((ExecutorService) get(TTPreload.class, old, "executor")).shutdownNow();
      old.release();
    }
    set(TTPreload.class, null, "instance", null);
    set(TTPreload.class, null, "config", null);
    // debug is static and would otherwise carry over into the next test.
    TTPreload.debug = false;
  }

  static Object get(Class<?> type, Object target, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    // setAccessible is needed because the fields read here are private.
    field.setAccessible(true);
    return field.get(target);
  }

  static void set(Class<?> type, Object target, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  static String read(InputStream stream) throws IOException {
    try (InputStream in = stream) {
      // try-with-resources closes the stream even when reading fails.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Waits for every task queued so far on a single-thread executor. */
  static void drain(ExecutorService executor) throws Exception {
    // On a single thread, this empty task runs only after every earlier task. get throws
    // TimeoutException after 10 s.
    executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
  }

  static IPreLoadData data(List<String> urls) {
    return () -> urls;
  }

  static final class Strategy implements TTPreload.IStrategy {
    final boolean allow;

    Strategy(boolean allow) {
      this.allow = allow;
    }

    @Override
    public boolean usePreload() {
      // Preloading is always on, and allow alone decides canPreLoad.
      return true;
    }

    @Override
    public boolean canPreLoad(String url, String templateTag) {
      return allow;
    }

    @Override
    public boolean canPreLoad(IPreLoadData data) {
      return allow;
    }
  }

  /** Records what a request reports; await() waits for the expected number of reports. */
  static final class Result implements Callback {
    final List<String> successes = new CopyOnWriteArrayList<>();
    final List<String> failures = new CopyOnWriteArrayList<>();
    /**
     * The latch counts both successes and failures, so await returns once the expected number of
     * reports has arrived, whatever their outcome.
     */
    private final CountDownLatch latch;

    Result(int expected) {
      latch = new CountDownLatch(expected);
    }

    @Override
    public void onSuccess(String key) {
      successes.add(key);
      latch.countDown();
    }

    @Override
    public void onFail(String msg) {
      failures.add(msg);
      latch.countDown();
    }

    Result await() throws InterruptedException {
      // Fails with "no result in time" if the reports have not all arrived within 10 s.
      assertTrue("no result in time", latch.await(10, TimeUnit.SECONDS));
      return this;
    }
  }
}
