/*
 * One row of the template table: the request key a template preload stored, the template id
 * (business name), tag and sub-key of one parsed entry, and when that entry expires.
 */
package com.bytedance.news.preload.cache

data class TemplateData(
    val requestKey: String,
    val templateId: String,
    val templateTag: String?,
    val templateKey: String,
    val expireTime: Long
)
