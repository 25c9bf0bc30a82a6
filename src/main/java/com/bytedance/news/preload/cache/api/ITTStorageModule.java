/*
 * One storage unit's view of its disk area: total and clearable sizes, each also broken down by
 * path, a clear operation, and its module tag.
 */
package com.bytedance.news.preload.cache.api;

import java.util.Map;

/**
 * 存储单元  对应数据在磁盘上的一块区域,如:单机广告模块
 */
public interface ITTStorageModule {

    long getTotalOccupiedSize();

    Map<String, Long> getTotalBusinessSizeAndPath();

    long getCouldClearedSize();

    Map<String, Long> getCouldClearedBusinessSizeAndPath();

    long clearStorage();

    String getModuleTag();

}
