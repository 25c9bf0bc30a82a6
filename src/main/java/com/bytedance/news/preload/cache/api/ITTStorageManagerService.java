/*
 * Registry of storage modules that totals their disk usage and clears them. Each size query comes
 * as a total over all registered modules or for one module named by string. Each is returned
 * either as a single byte count or as a map broken down by path, with the two plain total queries
 * returning one map per module. The TT-prefixed totals differ from the plain ones only by name
 * here. Clearing works on all registered modules or on one named module, and returns a long.
 */
package com.bytedance.news.preload.cache.api;

import java.util.Map;

/**
 * this service used for manage module register and get size /clear
 * 这个服务用于管理module的注册和清理
 */
public interface ITTStorageManagerService extends IService {

    //注册和反注册
    void registerModule(ITTStorageModule module);

    /**
     * Removes a module registered earlier, so later totals and clears no longer include it.
     */
    void unregisterModule(ITTStorageModule module);

    //返回字节大小
    //得到占用的总大小
    long getTotalModuleOfTTOccupiedSize();

    //得到占用的总大小 包含纬度是总占用(已使用的)大小 vs 总可清理大小
    Map<String, Map<String, Long>> getTotalModuleOfTTOccupiedSizeAndPath();

    //得到占用中的总大小
    long getTotalModuleOccupiedSize();

    //得到已使用的总大小 包含纬度是总占用(已使用的)大小 vs 总可清理大小
    Map<String, Map<String, Long>> getTotalModuleOccupiedSizeAndPath();

    //返回得到某一个module已使用的总大小
    long getTotalOccupiedSizeByModule(String module);

    //返回某一个module 已使用的总大小 包含纬度是 总占用(已使用的)大小 vs 总可清理大小
    Map<String, Long> getTotalOccupiedSizeAndPathByModule(String module);

    //返回总的可清理的大小
    long getTotalModuleCouldClearedSize();

    //返回总的可清理的大小 包含纬度是 总占用(已使用的)大小 vs 总可清理大小
    Map<String, Map<String, Long>> getTotalModuleCouldClearedSizeAndPath();

    //返回某一个module可清理的总大小
    long getCouldClearedSizeByModule(String module);

    //返回某一个module可清理的总大小 包含纬度是 总占用(已使用的)大小 vs 总可清理大小
    Map<String, Long> getCouldClearedSizeAndPathByModule(String module);

    //清理所有已注册的模块
    long clearTotalModule();

    //清理某一个module
    long clearModule(String module);


}
