/*
 * What PreloadManager.delete (type 0) or clearCache (type 1) removes: a business with its
 * sub-businesses and key, and the store to remove from.
 */
package com.bytedance.news.preload.cache;

import java.util.List;

class CacheOptions {
  private final int type;
  private final String business;
  /**
   * Null or empty makes delete match on the business, and the key if one is given; otherwise each
   * entry is used as a tag and the rows found for all tags are combined.
   */
  private final List<String> subBusiness;
  /**
   * An empty or null key widens delete to every key of the business; clearCache does not read this
   * and removes the request's own key instead.
   */
  private final String key;
  /**
   * delete and clearCache remove entries from this store, not from the cache field of
   * PreloadManager.
   */
  private final CacheStore cacheStore;

  private CacheOptions(Builder builder) {
    type = builder.type;
    business = builder.business;
    // The list is kept by reference, so later changes to the caller's list show through here.
    subBusiness = builder.subBusiness;
    key = builder.key;
    cacheStore = builder.cacheStore;
  }

  static Builder newBuilder() {
    return new Builder();
  }

  String getBusiness() {
    return business;
  }

  List<String> getSubBusiness() {
    return subBusiness;
  }

  String getKey() {
    return key;
  }

  CacheStore getCacheStore() {
    return cacheStore;
  }

  /**
   * Fields left unset stay 0 or null when build is called.
   */
  static final class Builder {
    private int type;
    private String business;
    private List<String> subBusiness;
    private String key;
    private CacheStore cacheStore;

    private Builder() {
    }

    Builder setType(int type) {
      this.type = type;
      return this;
    }

    Builder setBusiness(String business) {
      this.business = business;
      return this;
    }

    Builder setSubBusiness(List<String> subBusiness) {
      this.subBusiness = subBusiness;
      return this;
    }

    Builder setKey(String key) {
      this.key = key;
      return this;
    }

    Builder setCacheStore(CacheStore cacheStore) {
      this.cacheStore = cacheStore;
      return this;
    }

    CacheOptions build() {
      return new CacheOptions(this);
    }
  }
}
