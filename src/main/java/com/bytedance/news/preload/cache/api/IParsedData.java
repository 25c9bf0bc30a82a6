/*
 * Data parsed from a file: an optional template tag plus a non-null map of string pairs.
 */
package com.bytedance.news.preload.cache.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * 解析文件得到的数据
 */
public interface IParsedData {

    @Nullable
    String getTemplateTag();

    @NonNull
    Map<String, String> getData();

}
