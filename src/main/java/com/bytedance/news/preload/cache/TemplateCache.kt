/*
 * Stores template-to-cache-key records in SQLite and answers lookups by id, tag, key and expiry
 * time. A singleton TemplateCache creates a TemplateDao on its first getInstance, bound to the
 * shared TemplateDbHelper, and callers reach that DAO through getDao. Every public DAO method is
 * synchronized on the DAO, opens the writable database itself and closes it with use when done, so
 * calls on one DAO run one at a time. Errors inside the try blocks are printed and swallowed:
 * writes stop partway, and queries return an empty list.
 */
package com.bytedance.news.preload.cache

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TemplateCache private constructor(context: Context) {
    /**
     * Takes any SQLiteOpenHelper, though getInstance only ever passes the TemplateDbHelper
     * singleton.
     */
    class TemplateDao(private val helper: SQLiteOpenHelper) {
        @Synchronized
        fun insertAll(templateDatas: List<TemplateData>) {
            val database = helper.writableDatabase
            try {
                // Rows are inserted one by one without a transaction, so if the third of five
                // fails, the first two stay stored. No uniqueness is enforced, so inserting the
                // same data twice gives two rows with different _id values.
                database.use { db ->
                    templateDatas.forEach {
                        val values = ContentValues()
                        values.put(TemplateTableSchema.columnRequestKey, it.requestKey)
                        values.put(TemplateTableSchema.columnTemplateId, it.templateId)
                        values.put(TemplateTableSchema.columnTag, it.templateTag)
                        values.put(TemplateTableSchema.columnKey, it.templateKey)
                        values.put(TemplateTableSchema.columnExpireTime, it.expireTime)
                        db.insert(TemplateTableSchema.tableName, null, values)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @Synchronized
        fun deleteTemplates(templateDatas: List<TemplateData>) {
            val database = helper.writableDatabase
            // A row is deleted only when all four text columns match. Expiry time is ignored, so
            // one delete removes every duplicate row of an item.
            val sql =
                """
                ${TemplateTableSchema.columnRequestKey} =? and
                ${TemplateTableSchema.columnTemplateId} =? and
                ${TemplateTableSchema.columnTag} =? and
                ${TemplateTableSchema.columnKey} =?
            """.trimIndent()
            try {
                database.use { db ->
                    templateDatas.forEach {
                        db.delete(
                            TemplateTableSchema.tableName, sql, arrayOf(
                                it.requestKey,
                                it.templateId,
                                it.templateTag,
                                it.templateKey
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @Synchronized
        fun deleteByRequestKey(requestKey: String) {
            val database = helper.writableDatabase
            try {
                // Removes every row with this request key, whatever its id, tag or key.
                database.use { db ->
                    db.delete(
                        TemplateTableSchema.tableName, "${TemplateTableSchema.columnRequestKey} =? ",
                        arrayOf(requestKey)
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @Synchronized
        fun queryByTemplateId(templateId: String): List<TemplateData> {
            val list = mutableListOf<TemplateData>()
            val sqliteDatabase = helper.writableDatabase
            // The cursor and database are handed to readCursor, which closes both even when
            // reading fails.
            val cursor = sqliteDatabase.rawQuery(
                "select * from ${TemplateTableSchema.tableName} where " +
                        "${TemplateTableSchema.columnTemplateId}  =? ", arrayOf(
                    templateId
                )
            )
            // On a read failure a fresh empty list is returned, dropping any rows read before the
            // error.
            return try {
                readCursor(sqliteDatabase, cursor, list)
                list
            } catch (e: Exception) {
                e.printStackTrace()
                mutableListOf()
            }
        }

        @Synchronized
        fun queryByTemplateIdAndTag(templateId: String, templateTag: String): List<TemplateData> {
            val list = mutableListOf<TemplateData>()
            val sqliteDatabase = helper.writableDatabase
            val cursor = sqliteDatabase.rawQuery(
                """
                      select * from ${TemplateTableSchema.tableName}
                        where ${TemplateTableSchema.columnTemplateId} =? and ${TemplateTableSchema.columnTag} =?
                    """.trimIndent(), arrayOf(
                    templateId,
                    templateTag
                )
            )
            return try {
                readCursor(sqliteDatabase, cursor, list)
                list
            } catch (e: Exception) {
                e.printStackTrace()
                mutableListOf()
            }
        }


        @Synchronized
        fun queryByTemplateIdAndKey(templateId: String, templateKey: String): List<TemplateData> {
            val list = mutableListOf<TemplateData>()
            val sqliteDatabase = helper.writableDatabase
            val cursor = sqliteDatabase.rawQuery(
                """
                       select * from ${TemplateTableSchema.tableName}
                        where ${TemplateTableSchema.columnTemplateId} =? and ${TemplateTableSchema.columnKey}  =?
                    """.trimIndent(), arrayOf(
                    templateId,
                    templateKey
                )
            )
            return try {
                readCursor(sqliteDatabase, cursor, list)
                list
            } catch (e: Exception) {
                e.printStackTrace()
                mutableListOf()
            }
        }

        /**
         * Narrowest lookup: all three identifying columns must match.
         */
        @Synchronized
        fun queryByTemplateIdTagAndKey(
            templateId: String,
            templateTag: String,
            templateKey: String
        ): List<TemplateData> {
            val list = mutableListOf<TemplateData>()
            val sqliteDatabase = helper.writableDatabase
            val cursor = sqliteDatabase.rawQuery(
                """
                   select * from ${TemplateTableSchema.tableName}
                    where ${TemplateTableSchema.columnTemplateId} =? and ${TemplateTableSchema.columnTag} =?
                    and ${TemplateTableSchema.columnKey}  =?
                    """.trimIndent(), arrayOf(
                    templateId,
                    templateTag,
                    templateKey
                )
            )
            return try {
                readCursor(sqliteDatabase, cursor, list)
                list
            } catch (e: Exception) {
                e.printStackTrace()
                mutableListOf()
            }
        }

        @Synchronized
        fun queryExpired(timestamp: Long): List<TemplateData> {
            val list = mutableListOf<TemplateData>()
            val sqliteDatabase = helper.writableDatabase
            // The bound value is text, but the INTEGER affinity of the expiry column makes SQLite
            // compare it as a number. The test is strict: with timestamp 1000, a row expiring at
            // 999 is returned and one expiring at 1000 is not.
            val cursor = sqliteDatabase.rawQuery(
                "select * from ${TemplateTableSchema.tableName} " +
                        "where ${TemplateTableSchema.columnExpireTime} <?",
                arrayOf(timestamp.toString())
            )
            return try {
                readCursor(sqliteDatabase, cursor, list)
                list
            } catch (e: Exception) {
                e.printStackTrace()
                mutableListOf()
            }
        }

        // Reads every row into list; closes both the cursor and the database afterwards
        private fun readCursor(
            database: SQLiteDatabase, cursor: Cursor,
            list: MutableList<TemplateData>
        ) {
            database.use {
                cursor.use {
                    // On an empty cursor moveToFirst leaves it after the last row, so the loop is
                    // skipped and the list stays empty.
                    it.moveToFirst()
                    while (!it.isAfterLast) {
                        // Index 0 is _id, which is skipped; indexes 1 to 5 follow the column order
                        // in TemplateTableSchema.createTableSql.
                        val templateId = it.getString(1)
                        val templateTag = it.getString(2)
                        val templateKey = it.getString(3)
                        val expireTime = it.getLong(4)
                        val requestKey = it.getString(5)
                        // Constructor order differs from column order: the request key comes first
                        // here, though it is the last column.
                        list.add(
                            TemplateData(
                                requestKey, templateId, templateTag, templateKey,
                                expireTime
                            )
                        )
                        it.moveToNext()
                    }
                }
            }
        }

    }

    companion object {
        @Volatile
        private var instance: TemplateCache? = null
        /**
         * dao is set inside the lock before instance is published, so whoever sees instance also
         * sees dao, until clear().
         */
        private var dao: TemplateDao? = null

        @JvmStatic
        fun getInstance(context: Context): TemplateCache =
            instance ?: synchronized(this) {
                // The context is used only here, to get the shared TemplateDbHelper; the
                // constructor parameter itself is not stored.
                instance ?: TemplateCache(context).also {
                    dao = TemplateDao(TemplateDbHelper.getInstance(context))
                    instance = it
                }
            }
    }


    /**
     * Requires getInstance to have run since the last clear(); otherwise dao is null and this
     * throws.
     */
    fun getDao() = dao!!

    /**
     * Resets both, so the next getInstance builds a new TemplateCache and DAO; the
     * TemplateDbHelper singleton and its stored rows are kept.
     */
    fun clear() {
        instance = null
        dao = null
    }

}
