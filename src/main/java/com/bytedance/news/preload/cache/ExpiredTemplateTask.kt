/*
 * Purges expired templates: it fetches rows whose expiry time is earlier than now, removes their
 * entries from the injected CacheStore, then deletes the rows. Only PreloadRequest actions are
 * handled, and the request is finished on both the empty path and the purge path.
 */
package com.bytedance.news.preload.cache

internal class ExpiredTemplateTask(
    request: BaseRequest,
    loader: PreloadManager,
    private val cache: CacheStore
) : PreloadTask(request, loader) {

    override fun run() {
        if (request !is PreloadRequest) {
            return
        }
        //检查模板缓存是否过期
        request.retryCount = 5
        val templates =
            TemplateCache.getInstance(TTPreload.getInstance()!!.getContext()).getDao()
                .queryExpired(System.currentTimeMillis())
        if (templates.isEmpty()) {
            ActionHelper.onCacheFinished(request)
            return
        }
        for (item in templates) {
            val templateId = item.templateId
            val tag = item.templateTag
            val key = item.templateKey
            val requestKey = item.requestKey
            // Each row owns two cache entries: one keyed by its id, tag and key together, and one
            // keyed by its request key.
            cache.removeData(StringCacheKey(CacheUtils.buildKey(templateId, tag, key)))
            cache.removeData(StringCacheKey(requestKey))
        }
        TemplateCache.getInstance(TTPreload.getInstance()!!.getContext()).getDao()
            .deleteTemplates(templates)
        ActionHelper.onCacheFinished(request)
    }

}
