/*
 * Holds the names and SQL that define the single template table in its own database file, shared
 * by the open helper and the DAO.
 */
package com.bytedance.news.preload.cache

object TemplateTableSchema {
    //表名
    val tableName = "template_db"

    //模板id
    val columnTemplateId = "template_id"

    //模板的request key
    val columnRequestKey = "template_request_key"

    //模板的tag
    val columnTag = "template_tag"

    //模板的关联id
    val columnKey = "template_key"

    //模板的过期时间戳
    val columnExpireTime = "template_expire_time"

    //db名
    val dbName = "TemplateTagRelation.db"
    //db版本
    val dbVersion = 1

    /**
     * TemplateDao.readCursor reads rows by column position, 1 to 5 in this order after _id, so
     * reordering these columns breaks every query.
     */
    val createTableSql = """
               CREATE TABLE $tableName (
                    _id INTEGER PRIMARY KEY,
                    $columnTemplateId TEXT,
                    $columnTag TEXT,
                    $columnKey TEXT,
                    $columnExpireTime INTEGER NOT NULL,
                    $columnRequestKey TEXT )
            """.trimIndent()
    val dropTableSql = "DROP TABLE IF EXISTS $tableName"
}
