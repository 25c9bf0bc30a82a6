/*
 * Marker for services such as ITTStorageManagerService.
 */
package com.bytedance.news.preload.cache.api;

public interface IService {
}
