/*
 * Host filter given through TTPreLoadConfig.setHostFilter: TTPreload allows a URL whose host
 * contains one of these substrings; an empty or null list allows every host.
 */
package com.bytedance.news.preload.cache;

import java.util.List;

public interface HostFilter {
  List<String> getHosts();
}
