/*
 * Runs the library end to end under Robolectric. A loopback HTTP server serves an HTML page and a
 * stylesheet, and a config is installed whose strategy accepts every check. Each URL is preloaded
 * with a callback that counts down a shared latch. Once both callbacks have fired, or ten seconds
 * have passed, the server is stopped and each URL is read back from the preload as a
 * WebResourceResponse. The read-back therefore happens with no server running. main runs the same
 * test through JUnit.
 */
package example;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.bytedance.news.preload.cache.SourceData;
import com.bytedance.news.preload.cache.TTPreload;
import com.bytedance.news.preload.cache.api.Callback;
import com.bytedance.news.preload.cache.api.IPreLoadData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the library: configure it, preload two pages from a local server, then
 * read them back as a WebView would. Robolectric is the Android host here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreloadExample {

  /**
   * Lets the example run as a plain program: each failure's stack trace is printed, and the exit
   * code is 0 only when the test passed.
   */
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(PreloadExample.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    // Port 0 asks the system for a free port, which is read back below to build the URLs; a
    // backlog of 0 takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Any path ending in .css gets the stylesheet and every other path gets the HTML page, so
      // /index.html and /style.css get different bodies and content types.
      boolean css = exchange.getRequestURI().getPath().endsWith(".css");
      byte[] body = (css ? "h1 { color: navy; }" : "<h1>Hello from the preload cache</h1>")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", css ? "text/css; charset=utf-8" : "text/html; charset=utf-8");
      // The exact body length is sent as the content length before the body is written.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    String[] urls = {base + "/index.html", base + "/style.css"};

    Context context = RuntimeEnvironment.getApplication();
    // Every method of this strategy returns true, so the strategy never turns the preload off or
    // refuses a URL.
    TTPreload.setConfig(new TTPreload.TTPreLoadConfig(context).setStrategy(new TTPreload.IStrategy() {
      @Override
      public boolean usePreload() {
        return true;
      }

      @Override
      public boolean canPreLoad(String url, String templateTag) {
        return true;
      }

      @Override
      public boolean canPreLoad(IPreLoadData data) {
        return true;
      }
    }));
    TTPreload preload = TTPreload.getInstance();

    // One count per URL, and each callback counts down on both success and failure, so await
    // returns once both preloads have finished.
    CountDownLatch done = new CountDownLatch(urls.length);
    for (String url : urls) {
      new TTPreload.Builder(url).setTag("example").setCallback(new Callback() {
        @Override
        public void onSuccess(String key) {
          System.out.println("preloaded " + key);
          done.countDown();
        }

        @Override
        public void onFail(String msg) {
          System.out.println("failed " + msg);
          done.countDown();
        }
      }).preload();
    }
    // The result of await is ignored: after ten seconds the run goes on, and a URL with nothing
    // cached then fails with the AssertionError below.
    done.await(10, TimeUnit.SECONDS);
    server.stop(0);

    for (String url : urls) {
      // A null source means nothing usable is held for that URL, which ends the run.
      SourceData source = preload.getSource(url);
      if (source == null) {
        throw new AssertionError("nothing cached for " + url);
      }
      WebResourceResponse response = preload.newResponse(source);
      try (InputStream in = response.getData()) {
        System.out.println(url + " -> " + response.getMimeType() + ": "
            + new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    System.out.println("total cache size: " + preload.getTotalCacheSize() + " bytes");
  }
}
