/*
 * The host filter TTPreload uses when the config gives none: it names no host, so every host is
 * allowed.
 */
package com.bytedance.news.preload.cache;

import java.util.ArrayList;
import java.util.List;

class HostFilterBuilder implements HostFilter {
  @Override
  public List<String> getHosts() {
    return new ArrayList<>();
  }
}
