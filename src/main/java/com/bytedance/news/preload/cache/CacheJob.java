/*
 * Writes a fetched request's data into a CacheStore. A PreloadRequest with a DataParser is parsed
 * into sub-entries stored under composite keys and recorded in TemplateCache before its own key is
 * stored; any other BaseRequest has its source stored as is. Each stored entry first gets fetch_*
 * headers for later expiry checks.
 */
package com.bytedance.news.preload.cache;

import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.bytedance.news.preload.cache.api.DataParser;
import com.bytedance.news.preload.cache.api.IParsedData;
import com.bytedance.news.preload.cache.api.Key;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okio.Okio;

/**
 * <p>
 * Usage：
 * 保存cache数据
 */
class CacheJob extends PreloadTask {

    private CacheStore cacheStore;

    CacheJob(BaseRequest request, PreloadManager manager, CacheStore store) {
        super(request, manager);
        this.cacheStore = store;
    }

    @Override
    public void run() {
        if(request instanceof PreloadRequest) {
            DataParser parser = ((PreloadRequest) request).getDataParser();
            // A PreloadRequest without a parser stores nothing but is still reported as finished
            // below.
            if (parser != null) {
                cacheParsedData((PreloadRequest) request, parser);
            }
        } else {
            //source直接缓存
            saveSource(cacheStore, request.getSourceData(), request.getKey(), request, System.currentTimeMillis());
        }
        request.setRetryCount(2);
        ActionHelper.onCacheFinished(request);
    }


    private void cacheParsedData(PreloadRequest request, DataParser dataParser) {
        SourceData sourceData = request.getSourceData();
        WebResourceResponse response = CacheUtils.toWebResourceResponse(sourceData);
        //开始解析数据
        IParsedData parsedData = dataParser.parse(response);
        //开始缓存模板以及子数据
        String business = request.getBusinessName();
        String template = parsedData.getTemplateTag();
        Map<String, String> data = parsedData.getData();
        long templateCurTime = System.currentTimeMillis();

        List<TemplateData> needRecord = new ArrayList<>();
        StringCacheKey originKey = (StringCacheKey) request.getKey();
        // All sub-entries share templateCurTime, so they expire together; each TemplateData
        // records expiry as that time plus fetchCacheTime, such as 1000 + 60000 = 61000.
        for (String subKey : data.keySet()) {
            StringCacheKey cacheKey = new StringCacheKey(CacheUtils.buildKey(business, template, subKey));
            InputStream inputStream = CacheUtils.stringToStream(data.get(subKey));
            if (inputStream == null) continue;
            // sourceData is reassigned here, so each new entry copies the headers of the entry
            // saved just before it, already stamped by saveSource.
            sourceData = new SourceData(new Gson().toJson(sourceData.getHeaders()), Okio.source(inputStream), cacheKey, sourceData.getRequestUserAgent());
            saveSource(cacheStore, sourceData, cacheKey, request, templateCurTime);
            needRecord.add(new TemplateData(originKey.getKey(), business, template, subKey, templateCurTime + request.getFetchCacheTime()));
        }

        TemplateCache.getInstance(TTPreload.getInstance().getContext()).getDao().insertAll(needRecord);
        //最后再缓存请求本身的source
        String result = request.getSourceUrl();
        InputStream inputStream = CacheUtils.stringToStream(result);
        // The request's own key gets the source URL text as its body, with headers from the last
        // entry built in the loop, or from the original source if the loop built none.
        SourceData realSourceData = new SourceData(new Gson().toJson(sourceData.getHeaders()), Okio.source(inputStream), request.getKey(), sourceData.getRequestUserAgent());
        saveSource(cacheStore, realSourceData, request.getKey(), request, templateCurTime);

    }

    /**
     * Headers are stamped before the put so the stored entry carries fetch_time and
     * fetch_cache_time; without them, expiry checks on read fail to parse and return null.
     */
    private void saveSource(CacheStore cacheStore, SourceData sourceData, Key key, BaseRequest request, long currentTime) {
        //写入头部的fetch字段
        writeHeaders(sourceData, request, currentTime);
        // Removing before putting replaces any older entry under the same key.
        cacheStore.removeData(key);
        cacheStore.putData(key, sourceData);
        if (TTPreload.debug) {
            Log.d("CacheJob", "读取cache数据 = " + request.getSourceUrl());
            CacheUtils.logSource("CacheJob", this.cacheStore.getData(key).getBody());
            Log.d("CacheJob", "下载成功=" + request.getSourceUrl());
        }
        // Closes the passed data once it is stored and after the debug read-back.
        CacheUtils.closeQuietly(sourceData);
    }

    private void writeHeaders(@NonNull SourceData sourceData, BaseRequest request, long currentTime) {
        Map<String, String> headers = sourceData.getHeaders();
        headers.put("fetch_time", String.valueOf(currentTime));
        headers.put("fetch_cache_time", String.valueOf(request.getFetchCacheTime()));
        headers.put("fetch_tag", request.getFetchTag());
        headers.put("fetch_url", request.getSourceUrl());
        // The headers are written back as one JSON string via setHeaders.
        sourceData.setHeaders(new Gson().toJson(headers));
    }


}
