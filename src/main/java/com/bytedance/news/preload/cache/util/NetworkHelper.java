/*
 * Reads the type of the active network, for the traffic records PreloadMonitor collects.
 */
package com.bytedance.news.preload.cache.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

  public enum NetworkType {
    NONE(0),
    MOBILE(1),
    WIFI(2);

    /**
     * Fixed codes 0, 1 and 2, independent of declaration order.
     */
    private final int value;

    NetworkType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * A missing ConnectivityManager, no active network, or a network that is not connected all give
   * NONE. Any connected type other than WiFi, Ethernet for example, counts as MOBILE.
   */
  public static NetworkType getNetworkType(Context context) {
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    if (info == null || !info.isConnected()) {
      return NetworkType.NONE;
    }
    return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
  }
}
